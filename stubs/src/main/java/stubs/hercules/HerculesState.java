package stubs.hercules;

/**
 * What the libHercules stand-in (stubs/hercules/hercules.c) was given, read back as a test reads
 * the backend stand-in's state. The library is the one com.daldavel.security.Hercules loaded.
 */
public final class HerculesState {
    private HerculesState() { }

    /**
     * One kept value: "game_id", "instance_id", "device_id", "player_id", "dev_build_path", "state"
     * (none, resumed, paused, destroyed), "state_hash", or "resumes"/"pauses"/"destroys" (counts);
     * null when not set.
     */
    public static native String get(String name);
}
