/*
 * Builds a map of device facts for the activity's ADB connection by running getprop shell commands
 * one after another and calling the manager's isMiui and isColorOs checks. invoke goes through
 * create to invokeSuspend, which never suspends. Each shell call is wrapped so an exception
 * becomes a Kotlin Result failure and is then read as null. The isMiui and isColorOs calls are not
 * wrapped, so their exceptions leave the coroutine.
 */
package adb.actions;

import kotlin.collections.MapsKt;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;

import net.pjsoft.pj_connect.MainActivity;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

import kotlin.text.StringsKt;

// Collects device properties over the ADB connection; blank or failed values become null.
public final class DeviceInfoContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public DeviceInfoContinuation(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new DeviceInfoContinuation(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((DeviceInfoContinuation) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        AdbConnectionManager manager = this.activity.connection;
        // value stays null when there is no connection, briefly holds the version name property,
        // then becomes the returned map.
        Object value = null;
        if (manager != null) {
            Object manufacturerResult;
            try {
                // Output is trimmed first, so a trailing newline from the shell is dropped and
                // whitespace-only output counts as blank below.
                manufacturerResult = StringsKt.trim(manager.runShellCommand("getprop ro.product.manufacturer")).toString();
            } catch (Throwable e) {
                manufacturerResult = ResultKt.createFailure(e);
            }
            // createFailure returns a Result.Failure, so this instanceof test tells a caught
            // exception from a real string.
            String manufacturerText = (String) (manufacturerResult instanceof Result.Failure ? null : manufacturerResult);
            String manufacturer = manufacturerText == null || StringsKt.isBlank(manufacturerText) ? null : manufacturerText;
            Pair manufacturerPair = new Pair("manufacturer", manufacturer);
            Object modelResult;
            try {
                modelResult = StringsKt.trim(manager.runShellCommand("getprop ro.product.model")).toString();
            } catch (Throwable e) {
                modelResult = ResultKt.createFailure(e);
            }
            String modelText = (String) (modelResult instanceof Result.Failure ? null : modelResult);
            String model = modelText == null || StringsKt.isBlank(modelText) ? null : modelText;
            Pair modelPair = new Pair("model", model);
            Object sdkResult;
            try {
                // Non-numeric or empty output makes parseInt throw, which is caught like a shell
                // failure; for example " 34\n" trims to "34" and yields 34, while "" yields null.
                sdkResult = Integer.parseInt(StringsKt.trim(manager.runShellCommand("getprop ro.build.version.sdk")).toString());
            } catch (Throwable e) {
                sdkResult = ResultKt.createFailure(e);
            }
            Integer sdk = (Integer) (sdkResult instanceof Result.Failure ? null : sdkResult);
            Pair sdkPair = new Pair("sdkVersion", sdk);
            Boolean isMiui = manager.isMiui();
            Pair isMiuiPair = new Pair("isMiui", isMiui);
            Object miuiVerResult;
            try {
                miuiVerResult = StringsKt.trim(manager.runShellCommand("getprop ro.miui.ui.version.name")).toString();
            } catch (Throwable e) {
                miuiVerResult = ResultKt.createFailure(e);
            }
            String miuiVer = (String) (miuiVerResult instanceof Result.Failure ? null : miuiVerResult);
            if (miuiVer != null && !StringsKt.isBlank(miuiVer)) {
                value = miuiVer;
            }
            // When the property is missing, blank or failed, value is still null here, so this
            // entry maps to null.
            Pair miuiVerPair = new Pair("miuiVersion", value);
            Boolean isColorOs = manager.isColorOs();
            // Six keys in this order: manufacturer, model, sdkVersion, isMiui, miuiVersion,
            // isColorOs; the string and integer values may be null.
            value = MapsKt.mapOf(manufacturerPair, modelPair, sdkPair, isMiuiPair, miuiVerPair, new Pair("isColorOs", isColorOs));
        }
        return value;
    }
}
