package app.ui.core.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderProviderTest {

    @Test
    public void permissionResultCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> codes = new ArrayList<>();

        // Not granted yet: Dexter asks through its own activity, and the user refuses.
        DownloaderProvider.permissions().checkPermission(activity, result -> codes.add(result.code));
        shadowOf(Looper.getMainLooper()).idle();
        Activity dexter = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloaderProvider.permissions().checkPermission(activity, result -> codes.add(result.code));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(-2, 0), codes);
    }
}
