/*
 * Launches SingleActivity as if it were built with other resource values, by wrapping the real
 * Resources so that getBoolean and getString return values from a map keyed by resource id. The
 * order of steps matters. The application's base context gets the wrapper first, then the
 * session's anonymous token is computed again from it, then the activity is built and given the
 * same wrapper before setup. This way onCreate and everything it inflates already read the
 * overridden values.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vallenex.android.ItvSession;
import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the app as an operator's build whose login settings differ from this one's (res/values): the
 * given booleans and strings stand in for the resources of those ids, for the app and the activity.
 */
final class OperatorBuild {

    /**
     * Only static use; no instances.
     */
    private OperatorBuild() {
    }

    /**
     * Map values must be Boolean or String; a value of any other type is ignored, and the real
     * resource value is used.
     */
    static SingleActivity launch(AppDriver app, Map<Integer, Object> settings) {
        Application application = RuntimeEnvironment.getApplication();
        Resources resources = with(application.getResources(), settings);
        // Replacing the private field makes the application's getResources return the wrapper.
        ReflectionHelpers.setField(application.getBaseContext(), "mResources", resources);
        // the session took its anonymous token from the resources when the app started
        ItvSession session = ItvSession.getInstance();
        // setAnonymousToken runs again now that the wrapper is in place, and its result replaces
        // the token the session already holds.
        ReflectionHelpers.setField(session, "anonymousToken", session.setAnonymousToken());
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName(application.getPackageName(), SingleActivity.class.getName());
        // Touch mode is off so that focus moves as it does with a remote, and keys reach the
        // focused view.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        app.controller = Robolectric.buildActivity(SingleActivity.class, intent);
        // The field is set between build and setup; set after setup, the activity would already
        // have created its views from the real values.
        ReflectionHelpers.setField(android.view.ContextThemeWrapper.class, app.controller.get(), "mResources", resources);
        app.controller.setup();
        app.settle(3000);
        return app.activity();
    }

    /** The base resources (same tables and class loader) with the given values in place of theirs. */
    private static Resources with(Resources base, Map<Integer, Object> settings) {
        // Built from the class loader alone, this Resources has no implementation until setImpl
        // below gives it the base's.
        Resources resources = new Resources(base.getClassLoader()) {
            @Override
            public boolean getBoolean(int id) {
                Object value = settings.get(id);
                // An id with no entry, or with a value of the other type, falls through; for
                // example a map holding {id: "x"} still gives the real value for getBoolean(id).
                return value instanceof Boolean ? (Boolean) value : super.getBoolean(id);
            }

            @Override
            public String getString(int id) {
                Object value = settings.get(id);
                return value instanceof String ? (String) value : super.getString(id);
            }
        };
        // Sharing the base's ResourcesImpl makes every lookup that is not overridden, such as
        // layouts, drawables and other value types, resolve exactly as the base resolves it.
        ReflectionHelpers.callInstanceMethod(resources, "setImpl", ReflectionHelpers.ClassParameter.from(
                ReflectionHelpers.loadClass(Resources.class.getClassLoader(), "android.content.res.ResourcesImpl"),
                ReflectionHelpers.callInstanceMethod(base, "getImpl")));
        return resources;
    }
}
