/*
 * Stand-in for the device's audio, a host part that Robolectric does not play. Robolectric's
 * MediaPlayer is told about the sources that really exist, a file on disk or one of the app's own
 * packaged resources, and no others, so the app's own fallbacks run as they would on a phone.
 */
package host;

import android.content.Context;
import java.io.File;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Audio {

    private Audio() {
    }

    public static void install(final Context context) {
        final String resources = "android.resource://" + context.getPackageName() + "/";
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String name = nameOf(source);
                boolean exists = name.startsWith(resources)
                        ? isResource(context, name.substring(resources.length()))
                        : new File(name).isFile();
                // Every existing source is reported as 1000 ms long with no preparation delay,
                // whatever the file holds, unlike a real MediaPlayer, which reports the media's
                // own length.
                return exists ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
            }
        });
    }

    private static boolean isResource(Context context, String id) {
        try {
            context.getResources().getResourceName(Integer.parseInt(id));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** DataSource keeps its text private and has no getter for it. */
    private static String nameOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
