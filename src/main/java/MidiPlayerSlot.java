/**
 * Holds a reference to the MidiPlayer that created it, fixed at construction.
 */
public class MidiPlayerSlot {
    private final MidiPlayer owner;
    MidiPlayerSlot(MidiPlayer owner) {
        this.owner = owner;
    }
}
