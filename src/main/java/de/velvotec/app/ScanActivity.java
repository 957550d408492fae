/*
 * Scans the pairing QR code with the camera and returns the decoded link to the caller as the link
 * extra with RESULT_OK. The camera opens once the preview surface exists, and each preview frame
 * goes to decode, which copies it to a single background thread running a ZXing QR reader. Text is
 * accepted only if PcClient.parse accepts it. The camera is released on pause or surface loss and
 * reopened on resume.
 */
package de.velvotec.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class ScanActivity extends Activity implements SurfaceHolder.Callback {
    SurfaceView preview;
    Camera camera;
    /**
     * Set on the UI thread when a frame is queued and cleared by the decoder thread when it ends,
     * so frames arriving in between are dropped rather than queued.
     */
    volatile boolean decoding = false;
    /**
     * Once true, no further frames are queued and no second result is set; onDestroy also sets it.
     */
    boolean finished = false;
    /**
     * A single thread decodes one frame at a time; it is shut down in onDestroy.
     */
    final ExecutorService decoder = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xff111b25);
        TextView title = new TextView(this);
        title.setText("QR-Code am PC scannen");
        title.setTextSize(22);
        title.setTextColor(0xff7de2cd);
        title.setPadding(22, 30, 22, 20);
        layout.addView(title);
        preview = new SurfaceView(this);
        // Zero height with weight 1 gives the preview all vertical space left over by the title,
        // note and button.
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView note = new TextView(this);
        note.setText("Den vollständigen QR-Code ins Kamerabild halten.");
        note.setTextColor(0xffffffff);
        note.setPadding(22, 20, 22, 20);
        layout.addView(note);
        Button cancel = new Button(this);
        cancel.setText("Zurück");
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        cancel.setOnClickListener(v -> finish());
        layout.addView(cancel);
        setContentView(layout);
        // The camera is opened in surfaceCreated, because setPreviewDisplay needs a holder whose
        // surface exists.
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();

            // Use the supported preview size closest to 1280x720.
            List<Camera.Size> candidates = parameters.getSupportedPreviewSizes();
            Camera.Size closest = candidates.get(0);
            int closestScore = Integer.MAX_VALUE;
            for (Camera.Size candidate : candidates) {
                // Score is the summed distance in width and height: 1280x960 scores 240 and
                // 1920x1080 scores 1000, so 1280x960 wins. On a tie the earlier size stays, since
                // only a strictly lower score replaces it.
                int score = Math.abs(candidate.width - 1280) + Math.abs(candidate.height - 720);
                if (score < closestScore) {
                    closestScore = score;
                    closest = candidate;
                }
            }
            parameters.setPreviewSize(closest.width, closest.height);

            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // Rotates only the on-screen preview; frames passed to the callback keep the sensor
            // orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback((data, camera) -> decode(data, camera));
            camera.startPreview();
        } catch (Exception error) {
            // Releases any partly configured camera before offering to paste the link instead.
            release();
            new AlertDialog.Builder(this)
                .setTitle("Kamera nicht verfügbar")
                .setMessage("Du kannst stattdessen in der App den Verbindungslink einfügen.")
                .setPositiveButton("OK", (dialog, id) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
        }
    }

    /**
     * Reads the preview size on the calling thread and clones the frame so the background task
     * works on its own array, then queues at most one decode.
     */
    void decode(byte[] data, Camera camera) {
        if (decoding || finished) return;
        decoding = true;
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = data.clone();
        try {
            decoder.execute(() -> {
                try {
                    // The frame is decoded as delivered, without rotation.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                        frame, size.width, size.height, 0, 0, size.width, size.height, false);
                    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                    Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                        hints);
                    String value = result.getText();
                    // Used only as a check: QR text that is not a well-formed pairing link throws,
                    // and the frame is skipped. The raw text, not the parsed Pair, is returned.
                    PcClient.parse(value);
                    runOnUiThread(() -> {
                        // Rechecked on the UI thread so two successful decodes cannot both set a
                        // result and finish.
                        if (finished) return;
                        finished = true;
                        setResult(RESULT_OK, new Intent().putExtra("link", value));
                        finish();
                    });
                } catch (Exception ignored) {
                    // Frames without a valid connection QR code are skipped.
                } finally {
                    // Cleared in finally so the next frame is accepted whether this one decoded,
                    // failed or threw.
                    decoding = false;
                }
            });
        } catch (RejectedExecutionException ignored) {
            // After shutdownNow the executor rejects tasks; clearing the flag keeps decode from
            // assuming a frame is still in work.
            decoding = false;
        }
    }

    void release() {
        if (camera != null) {
            // The callback is detached first so no frames reach decode during teardown. Setting
            // camera to null lets onResume reopen it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }

    @Override
    protected void onPause() {
        super.onPause();
        release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens only if the surface survived the pause. Otherwise surfaceCreated is called again
        // when a new surface appears.
        if (preview != null && camera == null && preview.getHolder().getSurface().isValid()) {
            surfaceCreated(preview.getHolder());
        }
    }

    @Override
    protected void onDestroy() {
        finished = true;
        // Interrupts a running decode and makes later execute calls throw
        // RejectedExecutionException.
        decoder.shutdownNow();
        super.onDestroy();
    }
}
