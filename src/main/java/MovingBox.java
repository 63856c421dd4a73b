// A box on the belts of its LevelScreen; a new one waits at row 0, column 26.
final class MovingBox {
    LevelScreen owner;
    int colorCode;
    boolean moving;
    boolean needsPlacement;
    int row;
    int colOffset;
    int prevRow;
    int prevCol;

    MovingBox(LevelScreen owner, int colorCode) {
        this.owner = owner;
        this.colorCode = colorCode;
    }
}
