// Stand-in for GPUImage 1.x's GPUImageFilterGroup (not served; a renderer): its filters change
// nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilterGroup extends GPUImageFilter {
    public void addFilter(GPUImageFilter filter) {
    }
}
