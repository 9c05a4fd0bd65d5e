/**
 * One byte of world state per room, for the same 189 rooms as GameCore's room tables; saved and
 * loaded with the world section of a slot record.
 */
final class RecordTable {

    static byte[] roomStates = new byte[189];
}
