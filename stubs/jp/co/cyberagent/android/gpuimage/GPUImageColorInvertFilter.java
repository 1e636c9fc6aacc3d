// Stand-in for GPUImage 1.x's GPUImageColorInvertFilter (not served; a renderer): changes nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorInvertFilter extends GPUImageFilter {
}
