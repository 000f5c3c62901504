package util;

/**
 * Maps a raw game state or sprite type to the case label that the switches on it use: the raw
 * value less one. For example, gameState 3 (loading) is case 2 and sprite type 29 is case 28.
 */
public final class StateMapper {
    private StateMapper() {
    }

    public static int stateIndex(int value) {
        return value - 1;
    }
}
