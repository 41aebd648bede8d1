// Example host app for the SDK: signs in, lists credentials, finds the stand-in BLE reader and unlocks it.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.galrevex.sdk.GalreVexSDK;
import com.galrevex.sdk.IInternalDiscoverReadersCallback;
import com.galrevex.sdk.VPCredential;
import com.galrevex.sdk.VPReader;
import com.galrevex.sdk.VPUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.BleReaderStandIn;
import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        // The address the SDK uses is read back from web.url() below rather than built from this
        // argument.
        WebServiceStandIn web = new WebServiceStandIn(0);
        // Bluetooth has to be on before discovery or unlock; with it off, discoverReaders answers
        // 808, as BleReaderTest checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A reader with serial 100, its AES key, PIN "12345678" and status byte 0.
        BleReaderStandIn reader = new BleReaderStandIn("100", "000102030405060708090A0B0C0D0E0F", "12345678", 0);
        try {
            // The domain is set before any request, since login posts to WebDataRequest's domain.
            GalreVexSDK.setDomainURL(web.url());
            // getInstance keeps the first instance it creates, so any later context is ignored.
            GalreVexSDK sdk = GalreVexSDK.getInstance(RuntimeEnvironment.getApplication());

            AtomicReference<List<VPCredential>> credentials = new AtomicReference<>();
            // login returns at once; the callback runs from the main looper, which is why
            // pumpUntil drives it. The user needs a phone number and a password to pass
            // hasValidAuthParams.
            sdk.login(new VPUser(null, null, null, "5551234567", "secret12", 1, null), (result, list) -> {
                System.out.println("login: " + result.code + " " + result.message);
                credentials.set(list);
            });
            pumpUntil(() -> credentials.get() != null);
            // Seconds since the epoch, the same unit unlockReader passes to the reader.
            long now = System.currentTimeMillis() / 1000;
            for (VPCredential c : credentials.get()) {
                int status = c.getStatus(now);
                System.out.println("credential " + c.serial_number + " " + c.name + " "
                        + (status == VPCredential.ACTIVE ? "ACTIVE" : status == VPCredential.INACTIVE ? "INACTIVE" : status == VPCredential.EXPIRED ? "EXPIRED" : "UNKNOWN"));
            }

            AtomicReference<List<VPReader>> seen = new AtomicReference<>();
            // compareAndSet keeps only the first non-empty report; empty and later reports are
            // ignored.
            IInternalDiscoverReadersCallback discovery = readers -> { if (!readers.isEmpty()) seen.compareAndSet(null, readers); };
            sdk.discoverReaders(true, discovery);
            pumpUntil(() -> seen.get() != null);
            // Stopping must pass the same callback that started the scan; another callback gets
            // 813.
            sdk.discoverReaders(false, discovery);
            for (VPReader r : seen.get())
                System.out.println("reader " + r.serial_number + " version " + r.firmware_version + " strength " + r.strength + " threshold " + r.threshold);

            AtomicBoolean done = new AtomicBoolean();
            // The returned code is the start result, 0 for RET_BT_SUCCESS; the outcome arrives
            // later in the callback. Only the first credential from login is tried.
            System.out.println("unlock started: " + sdk.unlockReader(credentials.get().get(0), (result, credential) -> {
                System.out.println("unlock " + credential.serial_number + ": " + result.code + " " + result.message);
                done.set(true);
            }).code);
            pumpUntil(done::get);
            // The audit of the unlock is posted to the web service afterwards, so the reader and
            // server stay up until it arrives.
            pumpUntil(() -> !web.audits.isEmpty());
        } finally {
            reader.stop();
            web.stop();
        }
    }

    /** Runs the app's main looper (its clock 100 ms at a time) until the condition holds, 20 s at most. */
    private static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, while each turn moves the looper clock 100 ms and
        // sleeps 10 ms so the reader's and HTTP threads can run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
