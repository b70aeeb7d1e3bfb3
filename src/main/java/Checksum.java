class Checksum {

    String text;

    int seedA;

    int seedB;

    int value;

    public int compute() {
        byte[] bytes = text.getBytes();
        int len = bytes.length;
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += bytes[i];
        }
        int x = sum ^ 0xD3;
        int y = x + ((seedB ^ 0x0B) ^ (seedA ^ 0x1D) ^ 0x47);
        int z = y % 32768;
        return z;
    }

    private int reserved(int aV) {
        return 0;
    }

    public Checksum(String aText, int aSeedA, int aSeedB) {
        text = aText;
        seedA = aSeedA;
        seedB = aSeedB;
        value = compute();
    }

}
