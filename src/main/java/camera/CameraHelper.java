/*
 * Shows the first back-facing camera's preview on an AutoFitTextureView through camera2.
 * openCamera waits for the view's surface if needed, picks a preview size and sets the view's
 * aspect ratio, then opens the device asynchronously. m_StateCallback's onOpened stores the device
 * and calls startPreview, which creates a one-surface capture session and starts a repeating
 * preview request. m_Opening is the shared state: it is set just before the open request, cleared
 * by closeCamera, and checked in onOpened, so a close that arrives while the camera is opening
 * still releases the device.
 */
package camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.Collections;

import jp.co.norvirel.polarieU.AutoFitTextureView;

/**
 * 背面カメラのプレビューを AutoFitTextureView に表示する（camera2）
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";
    /**
     * Upper bounds that chooseSize applies to the preview size.
     */
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;

    private CameraDevice m_CameraDevice;
    private CameraCaptureSession m_Session;
    private AutoFitTextureView m_View;
    private Size m_PreviewSize;
    /**
     * True from just before manager.openCamera until closeCamera or a failed open, so repeated
     * openCamera calls return early.
     */
    private boolean m_Opening = false;//開いている（開く途中）か

    /**
     * カメラを開いてプレビューを開始する。開いている間の再呼び出しは何もしない。
     */
    public void openCamera(final Activity activity, AutoFitTextureView view) {
        if (m_Opening) return;
        m_View = view;
        if (!view.isAvailable()) {
            //サーフェスの準備ができてから開く
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Re-enters openCamera once the surface exists, reading the view back from
                    // m_View.
                    openCamera(activity, m_View);
                }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                // Cameras whose facing is unknown or not back are skipped. The first back camera
                // is used and the loop returns. If there is none, nothing opens and m_Opening
                // stays false.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;
                StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // The size is null when there is no map or no sizes. In that case the aspect ratio
                // is left alone and startPreview keeps the texture's default buffer size.
                m_PreviewSize = (map == null) ? null : chooseSize(map.getOutputSizes(SurfaceTexture.class));
                if (m_PreviewSize != null) {
                    //センサーは横長なので縦画面では縦横を入れ替える
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // For example, 1920x1080 in portrait becomes setAspectRatio(1080, 1920).
                        view.setAspectRatio(m_PreviewSize.getHeight(), m_PreviewSize.getWidth());
                    } else {
                        view.setAspectRatio(m_PreviewSize.getWidth(), m_PreviewSize.getHeight());
                    }
                }
                // Set before the request, so onOpened sees it as true unless closeCamera runs in
                // between.
                m_Opening = true;
                // With a null handler, the state callbacks arrive on the calling thread's looper.
                manager.openCamera(id, m_StateCallback, null);
                return;
            }
        } catch (CameraAccessException | SecurityException e) {
            // Reset so a later call can try again.
            m_Opening = false;
            Log.e(TAG, "openCamera", e);
        }
    }

    /**
     * セッションとカメラを解放する
     */
    public void closeCamera() {
        // Cleared first, so an onOpened that arrives later closes the device itself instead of
        // keeping it.
        m_Opening = false;
        if (m_Session != null) {
            m_Session.close();
            m_Session = null;
        }
        if (m_CameraDevice != null) {
            m_CameraDevice.close();
            m_CameraDevice = null;
        }
    }

    //1920x1080 以下で最大のサイズ（無ければ先頭）
    private Size chooseSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) return null;
        Size best = null;
        for (Size s : sizes) {
            // Picks the largest area within the bounds. For example, from 4032x3024, 1280x720 and
            // 1920x1080, the first is too big and 1920x1080 (2073600) beats 1280x720 (921600). If
            // every size is too big, sizes[0] is returned.
            if (s.getWidth() <= MAX_WIDTH && s.getHeight() <= MAX_HEIGHT
                    && (best == null || s.getWidth() * s.getHeight() > best.getWidth() * best.getHeight())) {
                best = s;
            }
        }
        return (best != null) ? best : sizes[0];
    }

    private final CameraDevice.StateCallback m_StateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            if (!m_Opening) {//開く途中で閉じられた
                camera.close();
                return;
            }
            m_CameraDevice = camera;
            startPreview();
        }
        @Override
        public void onDisconnected(CameraDevice camera) {
            closeCamera();
            // Covers the case where the device never reached m_CameraDevice, for example a
            // disconnect before onOpened.
            camera.close();
        }
        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "camera error " + error);
            closeCamera();
            camera.close();
        }
    };

    //プレビューのセッションを作る
    private void startPreview() {
        SurfaceTexture texture = m_View.getSurfaceTexture();
        // With no texture, no session is made and the opened device stays open.
        if (texture == null) return;
        if (m_PreviewSize != null) {
            // Sets the resolution the camera writes into the surface to the chosen preview size.
            texture.setDefaultBufferSize(m_PreviewSize.getWidth(), m_PreviewSize.getHeight());
        }
        final Surface surface = new Surface(texture);
        try {
            m_CameraDevice.createCaptureSession(Collections.singletonList(surface),
                    new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // closeCamera sets m_CameraDevice to null, so a session configured after a
                    // close is released here.
                    if (m_CameraDevice == null) {//既に閉じた
                        session.close();
                        return;
                    }
                    m_Session = session;
                    try {
                        CaptureRequest.Builder builder = m_CameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(surface);
                        // Keeps frames streaming to the surface until the session is closed.
                        session.setRepeatingRequest(builder.build(), null, null);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "setRepeatingRequest", e);
                    }
                }
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Only logged; the device stays open with no session.
                    Log.e(TAG, "onConfigureFailed");
                }
            }, new Handler(Looper.getMainLooper()));//コールバックはメインスレッドで受ける
        } catch (CameraAccessException e) {
            Log.e(TAG, "createCaptureSession", e);
        }
    }
}
