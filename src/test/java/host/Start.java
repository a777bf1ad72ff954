package host;

import android.content.Intent;

import com.lenovo.FileBrowser.activities.FileBrowserMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the host's part, then FileBrowserMain from its launcher intent, as a user meets it
 * (the storage permissions it asks for granted), drawn to target/start.png.
 * Settings: -Dfilebrowser.storage=DIR (internal storage, default target/storage),
 * -Dfilebrowser.sd=DIR (a removable SD card, none by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp(Host.folder("filebrowser.storage", "target/storage"),
                Host.folder("filebrowser.sd", null));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<FileBrowserMain> controller =
                Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible();
        Host.settle(300);
        Host.grantRequested(controller.get());
        Host.settle(Long.getLong("filebrowser.wait", 3000));
        Host.screenshot(controller.get(), new File(System.getProperty("filebrowser.png", "target/start.png")));
    }
}
