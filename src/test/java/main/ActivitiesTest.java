/*
 * Runs the application through TestApp against a FakeServer to check the Activities table. One
 * test closes the server first so every send fails; the failure must appear in the Errors column,
 * in the log, and as a red supervision row in the overview. The other test answers every request
 * with code 503; such responses must count as errors and never as responses, and "Clear all" must
 * empty both tables and stop the supervision requests.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** The Activities tab, its counters and the send failures. */
class ActivitiesTest {

	@Test
	void aSendThatFailsIsLoggedMarkedRedAndCounted() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Multiple")) {
			// With the server closed before the client is added, every send of the activity fails.
			server.close();
			app.addClient(null, "1");
			JTable activities = app.table(1);
			app.waitUntil("an error on the activity", () -> activities.getRowCount() == 1
					&& (Integer) activities.getValueAt(0, 5) >= 1);
			assertTrue(app.log().contains("Failed to send request, Id: "));
			JTable overview = app.table(0);
			assertEquals(Color.red, TestApp.onEdt(() -> overview.prepareRenderer(overview.getCellRenderer(1, 0), 1, 0)
					.getForeground()));
			assertEquals("supervision", overview.getValueAt(1, 3));
		}
	}

	@Test
	void responsesWithAnotherCodeCountAsErrorsAndClearAllEmptiesTheTabs() throws Exception {
		try (FakeServer server = new FakeServer(); TestApp app = TestApp.connected(server, "4", "Persistent")) {
			// 503 is not 200, so ActivityData.addResponse counts an error and leaves Responses at
			// 0.
			server.answer = request -> FakeServer.response(FakeServer.attribute(request, "id"), "4", 1, 503);
			app.addClient(null, "1");
			JTable activities = app.table(1);
			app.waitUntil("an error on the activity", () -> activities.getRowCount() == 1
					&& (Integer) activities.getValueAt(0, 5) >= 1);
			assertEquals(0, activities.getValueAt(0, 4));
			assertEquals("Acceptance", activities.getValueAt(0, 3));

			app.menu("View", "Clear all");
			app.waitUntil("empty tabs", () -> activities.getRowCount() == 0 && app.table(0).getRowCount() == 0);
			assertEquals("Activities (0)", app.tabs().getTitleAt(1));
			int supervisions = server.requests("supervision").size();
			// If the count stays unchanged across this pause, no supervision request was sent
			// after the clear.
			Thread.sleep(1500);
			assertEquals(supervisions, server.requests("supervision").size());
			assertEquals(0, activities.getRowCount());
		}
	}
}
