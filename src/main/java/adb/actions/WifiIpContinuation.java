/*
 * Coroutine body that forwards to the connection manager's getWifiIp and returns its value
 * unchanged. create rebinds a new instance to the same activity for each continuation, and invoke
 * runs the body at once through invokeSuspend, which has no suspension point, so the call finishes
 * in one step on whatever dispatcher launches it.
 */
package adb.actions;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;

import net.pjsoft.pj_connect.MainActivity;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine block returning the Wi-Fi IP address of the activity's current ADB connection, or null when
 * there is none.
 */
public final class WifiIpContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public WifiIpContinuation(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new WifiIpContinuation(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((WifiIpContinuation) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume result is rethrown before the manager is touched.
        ResultKt.throwOnFailure(obj);
        AdbConnectionManager manager = this.activity.connection;
        return manager != null ? manager.getWifiIp() : null;
    }
}
