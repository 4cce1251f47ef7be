/*
 * Each configuration is stored in its own file named after the terminal id, so saving twice for
 * one id overwrites the earlier file. clear removes every stored configuration at once.
 */
package de.evlabex.accept.sdk.backend;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * Load/save terminal configurations as json files, one per terminal id,
 * in the app's private terminal_configurations directory.
 */

public class AcceptTerminalConfigurationCache {

    private static final String DIRECTORY = "terminal_configurations";

    /**
     * Uses Jackson defaults, unlike the backend mapper, so a stored file with a property the class
     * no longer has fails to load.
     */
    private final ObjectMapper mapper;
    private final Context context;

    public AcceptTerminalConfigurationCache(Context context) {
        this.mapper = new ObjectMapper();
        this.context = context;
    }

    /**
     * Throws an IOException when no file exists for this id or its JSON cannot be mapped.
     */
    public AcceptTerminalConfiguration load(String terminalId) throws IOException {
        File file = new File(configurationsDirectory(), fileName(terminalId));
        return mapper.readValue(file, AcceptTerminalConfiguration.class);
    }

    public void save(AcceptTerminalConfiguration value, String terminalId) throws IOException {

        File file = new File(configurationsDirectory(), fileName(terminalId));
        mapper.writeValue(file, value);
    }

    public void clear() {
        // getDir creates the directory if it is missing; only its direct files are deleted.
        File dir = configurationsDirectory();
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    private File configurationsDirectory() {
        return context.getDir(DIRECTORY, Context.MODE_PRIVATE);
    }

    private String fileName(String terminalId) {
        // For example, terminal id "T1" is stored as "T1.json"; the id is used unchanged as the
        // file name.
        return terminalId + ".json";
    }
}
