// Stand-in for GPUImage 1.x's GPUImageFilter (not served; a renderer): the base of the filters,
// which change nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
