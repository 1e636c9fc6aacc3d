// Stand-in for GPUImage 1.x's GPUImageLaplacianFilter (not served; a renderer): changes
// nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLaplacianFilter extends GPUImageFilter {
    public void setLineSize(float size) {
    }
}
