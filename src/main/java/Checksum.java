/**
 * Derives an integer from the text's byte sum, the score and the level, mixed by XOR with fixed
 * constants. The result is reduced modulo 32768, and the constructor stores it in value.
 */
class Checksum {

    String text;

    int score;

    int level;

    int value;

    public int compute() {
        byte[] bytes = text.getBytes();
        int len = bytes.length;
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += bytes[i];
        }
        int x = sum ^ 0xD3;
        int y = x + ((level ^ 0x0B) ^ (score ^ 0x1D) ^ 0x47);
        // A negative sum stays negative here, because Java's % keeps the sign of the dividend.
        int z = y % 32768;
        return z;
    }

    private int reserved(int aV) {
        return 0;
    }

    public Checksum(String aText, int aScore, int aLevel) {
        text = aText;
        score = aScore;
        level = aLevel;
        value = compute();
    }

}
