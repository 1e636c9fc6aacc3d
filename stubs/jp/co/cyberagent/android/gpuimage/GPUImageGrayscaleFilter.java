// Stand-in for GPUImage 1.x's GPUImageGrayscaleFilter (not served; a renderer): changes nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGrayscaleFilter extends GPUImageFilter {
}
