/*
 * Coroutine body that asks the activity's connection manager whether the captured port is
 * connected, completing with a Boolean, or with null when the activity has no connection, and it
 * does so without ever suspending.
 */
package adb.actions;

import kotlin.coroutines.Continuation;
import kotlin.Unit;
import net.pjsoft.pj_connect.MainActivity;

public final class ConnectionStateTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final int port;


    public ConnectionStateTask(final MainActivity mainActivity, final int portNumber, final Continuation continuation) {
super(2, continuation);
activity = mainActivity;
port = portNumber;
}

 @Override
 public final Continuation create(final Object value, final Continuation continuation) 
        {
// Each launch gets a fresh instance that carries the same activity and port but the new
// continuation; the value argument is ignored.
return new ConnectionStateTask(activity, port, continuation);
}

 @Override
 public final Object invoke(final Object scope, final Object continuation) 
        {
return ((ConnectionStateTask) create(scope, (Continuation) continuation)).
invokeSuspend(Unit.INSTANCE);
}

 @Override
 public final Object invokeSuspend(final Object result) 
        {
kotlin.ResultKt.throwOnFailure(result);
AdbConnectionManager connection = activity.connection;
// The field is read once into a local, so the null check and the call use the same object.
return connection != null ? Boolean.valueOf(connection.isConnected(port)) : null;
}}
