package unnamed;

/**
 * Colours of the extruded map blocks: entries 0–4 for tile kinds 3–7, entry 6 for every other
 * kind. Entry 5 is not used.
 */
public final class Sprite {
    public static int[] colors = {0x8c8c8c, 0x9c8a74, 0x7a8c9c, 0xa07060, 0x6e7e6e, 0x808080, 0x5a5a5a};
}
