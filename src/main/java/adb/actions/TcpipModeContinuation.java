/*
 * Coroutine body that passes its stored port to the connection manager's enableTcpip and returns
 * that call's result unchanged, or null when the activity has no ADB connection. The port is fixed
 * at construction and copied into each instance create makes, so every run of this block targets
 * the same port.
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
 * Coroutine block asking adbd, over the current ADB connection, to listen on the given TCP port.
 */
public final class TcpipModeContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;
    public final int port;

    public TcpipModeContinuation(MainActivity mainActivity, int port, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.port = port;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new TcpipModeContinuation(this.activity, this.port, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((TcpipModeContinuation) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        AdbConnectionManager manager = this.activity.connection;
        // An exception from enableTcpip is not caught here and fails the coroutine.
        return manager != null ? manager.enableTcpip(this.port) : null;
    }
}
