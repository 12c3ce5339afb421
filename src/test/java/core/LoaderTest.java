/*
 * Start-up tests: one runs Loader.init and builds MainWindow on a real Display, the other scans
 * every file under src/main/java for getString calls with a literal key and requires each key in
 * the message bundle.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

class LoaderTest {

	@Test
	void startsToTheMainWindowWithItsMenuAndHairColors() {
		Display display = new Display();
		try {
			Loader.init(display);
			MainWindow window = new MainWindow();
			MenuItem[] menus = window.getSShell().getMenuBar().getItems();
			assertEquals(2, menus.length);
			MenuItem open = menus[0].getMenu().getItem(0);
			assertNotNull(open.getImage());
			// Four colours must come from hair_colors.xml; loadHairColors only prints a parse
			// failure, so this count is what catches it.
			assertEquals(4, Loader.hairColorImages.size());
			assertTrue(window.getMainContainer().getChildren().length > 0);
			window.getSShell().dispose();
		} finally {
			display.dispose();
		}
	}

	@Test
	void everyTextKeyTheCodeReadsIsInTheBundle() throws Exception {
		// Only a quoted literal right after getString( is captured, group 1 being the key.
		Pattern read = Pattern.compile("getString\\(\\s*\"([^\"]+)\"");
		try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
			for (Path source : (Iterable<Path>) sources.filter(Files::isRegularFile)::iterator) {
				Matcher key = read.matcher(Files.readString(source));
				while (key.find())
					assertTrue(Loader.getMessages().containsKey(key.group(1)), source + ": " + key.group(1));
			}
		}
	}
}
