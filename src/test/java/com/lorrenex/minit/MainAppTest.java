/*
 * Checks a first start from an empty data folder. MainApp.start must copy the standards database
 * in and open the main window with the basic-license title. The window must also show the hint to
 * set up the input and output directories and a dash for the segment count.
 */
package com.lorrenex.minit;

import java.nio.file.Files;

import static com.lorrenex.minit.FxTestSupport.call;
import static com.lorrenex.minit.FxTestSupport.dataDir;
import static com.lorrenex.minit.FxTestSupport.text;
import static com.lorrenex.minit.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainAppTest {

    @Test
    void firstStartCopiesDatabaseAndOpensBasicWindowWithHint() throws Exception {
        // Deleting the whole folder, database included, makes this a true first start.
        FxTestSupport.deleteTree(dataDir());
        FxTestSupport.startFx();

        Stage stage = call(() -> {
            Stage s = new Stage();
            new MainApp().start(s);
            return s;
        });

        assertEquals("Acme Desk — Basic License", call(stage::getTitle));
        assertTrue(Files.size(dataDir().resolve("edistddb.mv.db")) > 0);
        waitUntil(() -> "Setup input and output directories via Options screen"
                .equals(((javafx.scene.control.Label) stage.getScene().lookup("#statusLabel")).getText()));
        assertEquals("—", text(stage.getScene(), "segmentCountLabel"));
    }
}
