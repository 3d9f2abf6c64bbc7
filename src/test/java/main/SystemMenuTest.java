/*
 * Tests the System menu against a FakeServer: Add client with and without an update time and
 * supervision, the supervision activity that runs until Remove client, and the subscription
 * services named per protocol version. Requests are counted per service through server.requests,
 * and activities through the table of the Activities tab.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** Add client, supervision, Remove client and the subscriptions. */
class SystemMenuTest {

	@Test
	void addClientSendsUpdTimeThenSupervisesUntilRemoveClient() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Persistent")) {
			// "x" is not an integer, so an error is shown and the Add client dialog stays open for
			// the value to be corrected.
			app.addClient(15, "x");
			assertEquals("Update time or supervision interval is not an integer", app.errorMessage());
			JDialog dialog = app.dialog("Add client");
			// A supervision interval of 1 appears in the activity's column 1 as 1000.
			TestApp.run(() -> TestApp.fields(dialog).get(1).setText("1"));
			TestApp.click(dialog, "Ok");

			app.waitUntil("addClient", () -> server.requests("addClient").size() == 1);
			assertTrue(server.requests("addClient").get(0).contains("<UpdTime>15</UpdTime>"));
			app.waitUntil("two supervisions", () -> server.requests("supervision").size() >= 2);
			JTable activities = app.table(1);
			app.waitUntil("the supervision activity", () -> activities.getRowCount() == 1
					&& Integer.parseInt((String) activities.getValueAt(0, 2)) >= 2);
			assertEquals("Activities (1)", app.tabs().getTitleAt(1));
			assertEquals(1000, activities.getValueAt(0, 1));

			app.menu("System", "Remove client");
			app.waitUntil("removeClient", () -> server.requests("removeClient").size() == 1);
			app.waitUntil("the activity to go", () -> activities.getRowCount() == 0);
			assertEquals("Activities (0)", app.tabs().getTitleAt(1));
			int supervisions = server.requests("supervision").size();
			// Waiting 1.5 seconds, longer than one interval, shows that no supervision is sent
			// after Remove client.
			Thread.sleep(1500);
			assertEquals(supervisions, server.requests("supervision").size());
		}
	}

	@Test
	void addClientWithoutUpdateTimeOrSupervision() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Multiple")) {
			// No update time and an interval of 0 give an addClient request without UpdTime and no
			// supervision activity.
			app.addClient(null, "0");
			app.waitUntil("addClient", () -> server.requests("addClient").size() == 1);
			assertFalse(server.requests("addClient").get(0).contains("UpdTime"));
			Thread.sleep(300);
			assertEquals(0, app.table(1).getRowCount());
		}
	}

	@Test
	void subscriptionsNameTheServiceOfTheVersion() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "3", "Persistent")) {
			app.menu("System", "Start subscription", "User data");
			app.waitUntil("subscriptionStart", () -> server.requests("subscriptionStart").size() == 1);
			// Version 3 names services by number, User data as 1 and Alarm as 2, and the request
			// root carries version "3.0".
			assertTrue(server.requests("subscriptionStart").get(0).contains("<Service>1</Service>"));
			assertTrue(server.requests("subscriptionStart").get(0).contains("version=\"3.0\""));

			app.menu("System", "Stop subscription", "Alarm");
			app.waitUntil("subscriptionStop", () -> server.requests("subscriptionStop").size() == 1);
			assertTrue(server.requests("subscriptionStop").get(0).contains("<Service>2</Service>"));
		}
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Persistent")) {
			app.menu("System", "Start subscription", "Alarm");
			app.waitUntil("subscriptionStart", () -> server.requests("subscriptionStart").size() == 1);
			// Version 4 names the service by its text.
			assertTrue(server.requests("subscriptionStart").get(0).contains("<Service>Alarm</Service>"));
		}
	}
}
