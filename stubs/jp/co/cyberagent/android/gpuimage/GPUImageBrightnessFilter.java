// Stand-in for GPUImage 1.x's GPUImageBrightnessFilter (not served; a renderer): changes
// nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageFilter {
    public void setBrightness(float brightness) {
    }
}
