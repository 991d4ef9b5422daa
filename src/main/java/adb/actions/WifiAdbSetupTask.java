package adb.actions;

import kotlin.coroutines.Continuation;
import kotlin.Unit;
import net.pjsoft.pj_connect.MainActivity;

/**
 * Coroutine body that prepares the activity's connection and then sets up Wi-Fi ADB on the port. create builds
 * a fresh instance with the same captured activity and port.
 */
public final class WifiAdbSetupTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final int port;


    public WifiAdbSetupTask(final MainActivity mainActivity, final int portNumber, final Continuation continuation) {
super(2, continuation);
activity = mainActivity;
port = portNumber;
}

 @Override
 public final Continuation create(final Object value, final Continuation continuation) 
        {
return new WifiAdbSetupTask(activity, port, continuation);
}

 @Override
 public final Object invoke(final Object scope, final Object continuation) 
        {
return ((WifiAdbSetupTask) create(scope, (Continuation) continuation)).
invokeSuspend(Unit.INSTANCE);
}

 @Override
 public final Object invokeSuspend(final Object result) 
        {
kotlin.ResultKt.throwOnFailure(result);
AdbConnectionManager connection;
if ((connection = activity.connection) != null) connection.prepare();
AdbConnectionManager current;
// The connection is read again here, so if it became null after prepare the result is null. With
// no connection at all, neither step runs.
return (current = activity.connection) != null ? current.setupWifiAdb(port) : null;
}}
