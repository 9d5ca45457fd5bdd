package com.tormerix.define;

/** MAC算法 */
public class BwPinpadSource {
    /**
     * mode1算法
     */
    public final static int MAC_MOD1 = 0;
    /**
     * mode2算法
    */
    public final static int MAC_MOD2 = 1;
    /**
     * mode919算法 
     */
    public final static int MAC_MOD919 = 2;
    /**
     * ECB算法
     */
    public final static int MAC_ECB = 3;

}
