package adb.actions;

import coroutines.Continuation;

import functions.Operation;

import lambdas.SuspendBlock;

import lang.Unit;

import net.pjsoft.pj_connect.MainActivity;

import runtime.CoreUtils;

import scope.CoroutineScope;

/**
 * Coroutine block reporting whether the connected device is ColorOS; null means there is no
 * connection.
 */
public final class ColorOsCheckContinuation extends SuspendBlock implements Operation {

    public final MainActivity activity;

    public ColorOsCheckContinuation(MainActivity mainActivity, Continuation continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ColorOsCheckContinuation(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ColorOsCheckContinuation) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoreUtils.throwOnFailure(obj);
        AdbConnectionManager manager = this.activity.connection;
        // Boxed so that null, meaning no connection, stays distinct from false.
        return manager != null ? Boolean.valueOf(manager.isColorOs()) : null;
    }
}
