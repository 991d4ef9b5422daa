/*
 * Coroutine body for wireless device discovery. When a connection is present it logs a warning and
 * completes with an empty list; with no connection it completes with null. The captured timeoutMs
 * is copied by create but never read.
 */
package adb.actions;

import android.util.Log;

import kotlin.collections.EmptyList;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import net.pjsoft.pj_connect.MainActivity;

public final class WirelessDiscoveryTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final long timeoutMs;


    public WirelessDiscoveryTask(final MainActivity mainActivity, final long timeout, final Continuation continuation) {
    super(2, continuation);
    activity = mainActivity;
    timeoutMs = timeout;
  }

 @Override
 public final Continuation create(final Object value, final Continuation continuation) 
        {
return new WirelessDiscoveryTask(activity, timeoutMs, continuation);
}

 @Override
 public final Object invoke(final Object scope, final Object continuation) 
        {
return ((WirelessDiscoveryTask) create(scope, (Continuation) continuation)).
invokeSuspend(Unit.INSTANCE);
}

 @Override
 public final Object invokeSuspend(final Object result) 
        {
kotlin.ResultKt.throwOnFailure(result);
// Any non-null connection takes this branch, so discovery never runs here and callers get
// EmptyList.INSTANCE rather than devices.
if (activity.connection != null) 
        {
Log.w("DirectAdb", "Wireless discovery is not supported in USB transport mode");
return EmptyList.INSTANCE;
}
else return null;
}}
