/*
 * Holds the game and social server addresses and ports as static fields, plus fixed message-size
 * limits, status strings and URL paths.
 */
package net.valrofen;

public class SPLUG {

    public static String ASSET_SERV = "service.example";
    public static String SOCIAL_SERV = "service.example";
    public static int SOCIAL_SERV_PORT = 9090;
    public static int GAME_SERV_PORT = 6969;
    public static String GAME_SERV = "game.example";

    /**
     * Overwrites the game and social hosts and ports; ASSET_SERV keeps its default.
     */
    public static void initPlug(String SOCIAL_SERV, int SOCIAL_SERV_PORT, String GAME_SERV, int GAME_SERV_PORT) {

        SPLUG.GAME_SERV = GAME_SERV;
        SPLUG.GAME_SERV_PORT = GAME_SERV_PORT;

        SPLUG.SOCIAL_SERV = SOCIAL_SERV;
        SPLUG.SOCIAL_SERV_PORT = SOCIAL_SERV_PORT;

    }

    /**
     * Message size limits for game and social traffic.
     */
    public static final int GAME_MSG_SIZE = 20480;
    public static final int SOCIAL_MSG_SIZE = 200000;

    public static final String CSTE_UP2DATE = "UP2DATE";
    public static final String OUTDATED = "OUTDATED";

    public static final String ASSET = "/home/assets";
    public static final String VERSION = "011";

    public static final String UPT = "/upt";
    public static final String SHOP = "/shop";
    public static final String TOKEN = "/token";
}
