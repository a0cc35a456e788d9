/*
 * The constructor clears RobotActionProvider.instance and ConnectServer.server before registering,
 * so each new instance brings its own printer and ID objects together with the given drademex
 * binder.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;

import com.drademex.nerves.RobotActionProvider;
import com.teldalix.reemanclient.ConnectServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs the stand-ins under Robolectric as the robot holds them: the "drademex" binder in
 * ServiceManager, and the printer and ID services for the intents that ConnectServer binds. The
 * SDK's singletons outlive one test, so they are cleared first.
 */
public class StandIns {
    public final PrinterService printer = new PrinterService();
    public final IdService id = new IdService();

    public <T extends IInterface> StandIns(Class<T> type, T drademex) {
        ReflectionHelpers.setStaticField(RobotActionProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(ConnectServer.class, "server", null);
        ShadowServiceManager.addBinderService("drademex", type, drademex);
        bind("com.teldalix.sensor", "com.drademex.reemanservicecontrol", printer);
        bind("com.drademex.idsensor", "com.drademex.reemanidservice", id);
    }

    /** Makes binding the intent of this action and package connect with the given binder. */
    public static void bind(String action, String packageName, IBinder service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(packageName), new ComponentName(packageName, action), service);
    }
}
