package de.velvotec.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the PC stand-in as its own process and drives the app's screen and service. */
final class Support {
    private Support() {}

    static final class Pc {
        final File shared;
        final File state;
        Process process;
        String link;

        Pc(File root) {
            shared = new File(root, "shared");
            state = new File(root, "state");
            shared.mkdirs();
        }

        Pc start(int port) throws Exception {
            process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "standin.PcServer", shared.getPath(),
                state.getPath(), String.valueOf(port)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; link == null && (line = output.readLine()) != null; ) {
                try {
                    PcClient.parse(line);
                    link = line;
                } catch (Exception notTheLink) {
                    // keytool's lines come first
                }
            }
            assertTrue("PC stand-in gave no link", link != null);
            return this;
        }

        PcClient.Pair pair() throws Exception {
            return PcClient.parse(link);
        }

        void stop() throws Exception {
            process.destroy();
            process.waitFor();
            link = null;
        }
    }

    /** Forgets the process-wide stores, as a new process would. */
    static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {TransferJobs.class, NotesStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until condition holds, for at most 60 seconds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the first view whose text starts with text. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view " + text, view != null);
        view.performClick();
    }

    /** Plays Android: starts the service that the app asked for and runs it to its end. */
    static TransferService serve() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("no service started", intent != null);
        TransferService service = Robolectric.buildService(TransferService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    static void finish() throws Exception {
        waitFor(() -> !TransferService.running);
    }
}
