/*
 * Coroutine body that completes with a new ConnectResult when the activity holds a connection and
 * with null otherwise, returning directly without suspending. invoke builds a copy through create
 * and runs it with Unit.
 */
package adb.actions;

import kotlin.coroutines.Continuation;
import kotlin.Unit;
import net.pjsoft.pj_connect.MainActivity;

/**
 * Coroutine body that captures host and port, but invokeSuspend reads neither. Only whether the
 * activity has a connection matters.
 */
public final class CreateSessionTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String host;
    public final int port;


    public CreateSessionTask(MainActivity mainActivity, String hostName, int portNumber, Continuation continuation) {
super(2, continuation);
activity = mainActivity;
host = hostName;
port = portNumber;
}

 @Override
 public final Continuation create(final Object value, final Continuation continuation) 
        {
// create copies host and port as well, so every launched copy carries the same captured values.
return new CreateSessionTask(activity, host, port, continuation);
}

 @Override
 public final Object invoke(final Object scope, final Object continuation) 
        {
return ((CreateSessionTask) create(scope, (Continuation) continuation)).
invokeSuspend(Unit.INSTANCE);
}

 @Override
 public final Object invokeSuspend(final Object result) 
        {
// throwOnFailure rethrows when the resumed result holds a failure, so a failed resumption never
// reaches the connection check.
kotlin.ResultKt.throwOnFailure(result);
return activity.connection != null ? new ConnectResult() : null;
}}
