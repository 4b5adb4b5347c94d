package com.lorrenex.minit;

public class Launcher {

    /**
     * Plain entry point; JavaFX builds a MainApp instance and calls its start method.
     */
    public static void main(String[] args) {
        // Simply launch the actual application
        MainApp.launch(MainApp.class, args);
    }
}
