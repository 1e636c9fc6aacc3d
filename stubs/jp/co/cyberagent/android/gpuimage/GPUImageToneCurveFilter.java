// Stand-in for GPUImage 1.x's GPUImageToneCurveFilter (not served; a renderer): changes
// nothing.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageToneCurveFilter extends GPUImageFilter {
    public void setRgbCompositeControlPoints(PointF[] points) {
    }
}
