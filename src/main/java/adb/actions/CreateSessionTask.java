package adb.actions;

import kotlin.coroutines.Continuation;
import kotlin.Unit;
import net.pjsoft.pj_connect.MainActivity;

/**
 * Coroutine body that captures name and index, but invokeSuspend reads neither. Only whether the
 * activity has a connection matters.
 */
public final class CreateSessionTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String name;
    public final int index;


    public CreateSessionTask(MainActivity mainActivity, String sessionName, int sessionIndex, Continuation continuation) {
super(2, continuation);
activity = mainActivity;
name = sessionName;
index = sessionIndex;
}

 @Override
 public final Continuation create(final Object value, final Continuation continuation) 
        {
return new CreateSessionTask(activity, name, index, continuation);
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
kotlin.ResultKt.throwOnFailure(result);
// The result is null when there is no connection, otherwise a new ConnectResult.
return activity.connection != null ? new ConnectResult() : null;
}}
