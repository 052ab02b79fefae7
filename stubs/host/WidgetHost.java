/*
 * Stand-in for the home screen's widget host. Robolectric's AppWidgetManager applies updates sent
 * to a widget ID but drops those sent to a provider's ComponentName, the form the widgets use; here
 * such an update goes to every placed widget of that provider, as on a phone.
 */
package host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Sends the views to every widget ID placed for the provider; with none placed, nothing
        // changes.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
