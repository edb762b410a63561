/*
 * Tests the payment gateway's local storage, how purchases are reported and how its TLS sockets
 * check host names. Settings and transactions are written through their own put methods and read
 * back through static lookups against the app context. The purchase test watches the backend's log
 * file, and the TLS test builds the gateway's socket factory by reflection, expecting handshakes
 * to succeed only for the host named in the server's certificate.
 */
package com.brilevio.android;

import android.content.Context;

import com.brilevio.android.aieeeprep.MainActivity;
import com.torrivia.android.paymentgateway.NumberedException;
import com.torrivia.android.paymentgateway.db.Setting;
import com.torrivia.android.paymentgateway.db.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.BasicHttpParams;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import static com.brilevio.android.HomeTest.launchHome;
import static com.brilevio.android.RegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PaymentGatewayTest {

    @Test
    public void settingsAndTransactionsAreKeptAndReturned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new Setting(context, "msisdn", "919800000000").put();
        // Putting the same key twice replaces the stored value, so a lookup returns the later
        // number.
        new Setting(context, "msisdn", "919811111111").put();
        assertEquals("919811111111", Setting.get(context, "msisdn").getValue());
        Setting.get(context, "msisdn").del();
        assertNull(Setting.get(context, "msisdn"));
        try {
            // Deleting a key that was never stored throws NumberedException rather than doing
            // nothing.
            new Setting(context, "never-stored", "x").del();
            fail("deleting a setting that was never stored must fail");
        } catch (NumberedException expected) {
            // no row had that id
        }

        new Transaction(context, "action-1", 101, "sms", 7, 8, 9, true, 30.0).put();
        // The short pause stops the two records from sharing a timestamp, so the order all()
        // returns is fixed. Here transaction 102 comes first.
        Thread.sleep(5);
        new Transaction(context, "action-1", 102, "sms", 7, 8, 9, false, 45.5).put();
        assertEquals(45.5, Transaction.get(context, 102).getPrice(), 0);
        // Lookup by action name returns every record under that name, and lookup by transaction id
        // returns exactly one.
        assertEquals(2, Transaction.get(context, "action-1").length);
        Transaction[] all = Transaction.all(context);
        assertEquals(2, all.length);
        assertEquals(102, all[0].getTransactionId());
    }

    @Test
    public void aPurchaseIsReportedToTheServer() throws Exception {
        Backend.start();
        MainActivity home = launchHome();
        // A fresh payload makes sure lines left in the log by earlier runs cannot satisfy the
        // check.
        String payload = "payload-" + System.nanoTime();
        home.savePurchaseData("PURCHASED", "physics_premium", 1, 1765800000000L, payload, "token-1");
        waitFor(() -> {
            try {
                // The log may not exist yet or may be incomplete, so read errors just return false
                // and polling continues.
                String log = new String(Files.readAllBytes(Paths.get("target/backend.log")));
                return log.contains("developerPayload=" + payload) && log.contains("itemId=physics_premium") && log.contains("userId=ravi1");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    public void paymentLinksAcceptOnlyACertificateForTheirHost() throws Exception {
        Backend.start();
        // The factory's constructor is not public, so it is fetched with getDeclaredConstructor
        // and opened with setAccessible.
        Constructor<?> constructor = Class.forName("com.torrivia.android.paymentgateway.TlsSocketFactory").getDeclaredConstructor();
        constructor.setAccessible(true);
        LayeredSocketFactory factory = (LayeredSocketFactory) constructor.newInstance();
        // The host check happens during the handshake, so startHandshake is called explicitly on
        // each socket.
        try (SSLSocket socket = (SSLSocket) factory.connectSocket(null, "member.learning-portal.example", 443, null, 0, new BasicHttpParams())) {
            socket.startHandshake();
        }
        // the stand-in's certificate names member.learning-portal.example alone
        try (SSLSocket socket = (SSLSocket) factory.connectSocket(null, "www.testprep.example", 443, null, 0, new BasicHttpParams())) {
            socket.startHandshake();
            fail("a certificate for another host must be refused");
        } catch (SSLException expected) {
            // the host name is not in the certificate
        }
    }
}
