package com.solvanex.patient.activity.mcenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvanex.patient.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Screen that takes a picture from the camera or the gallery, crops it to a centred square and
 * hands the saved file to {@link #onCropImageResult(String)}.
 */
public abstract class PickImageActivity extends BaseActivity {
    /**
     * Subclasses must not reuse 201 or 202 for their own requests, or onActivityResult would treat
     * that result as a picture.
     */
    private static final int REQUEST_CAMERA = 201;
    private static final int REQUEST_GALLERY = 202;
    /** Longest side of the cropped picture, in pixels. */
    private static final int CROP_SIZE = 300;

    public void pickFromCamera() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void pickFromGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), REQUEST_GALLERY);
    }

    /** Name of the file that the cropped picture is saved to. */
    protected abstract String getImageName();

    protected abstract void onCropImageResult(String path);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, a null result and other request codes stop here, so a subclass still
        // gets its own results through its override.
        if (resultCode != RESULT_OK || data == null || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY)) {
            return;
        }
        Bitmap picture = null;
        // A camera result without extras falls through to the content Uri, if it has one.
        if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
            // Without EXTRA_OUTPUT the camera hands its picture back in the "data" extra.
            picture = (Bitmap) data.getExtras().get("data");
        } else if (data.getData() != null) {
            picture = decode(data.getData());
        }
        if (picture == null) {
            return;
        }
        // Each pick overwrites any earlier file of the same name in the cache dir.
        File file = new File(getCacheDir(), getImageName());
        // The subclass is told only when the JPEG was written. A failed crop or write gives no
        // callback and no message.
        if (crop(picture, file)) {
            onCropImageResult(file.getAbsolutePath());
        }
    }

    /**
     * Returns null when the Uri cannot be opened or its bytes do not decode as an image.
     */
    private Bitmap decode(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean crop(Bitmap picture, File file) {
        // A 640x480 picture gives side 480 and offsets (80, 0), and that square is scaled down to
        // 300x300. A square of 300 or less keeps its size and is never scaled up.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
        if (side > CROP_SIZE) {
            square = Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90. A false from compress or an IOException means no result.
            return square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
