package com.tormerix.define;

/**
 * Function codes for transactions, held in one block from 0x0101 upward. They are compile-time
 * constants, so callers compiled against an old value keep it until they are recompiled.
 */
public class TransactionType
{

    /**
     * TYPEBEGIN is the lowest value; FUN_SALE starts at TYPEBEGIN + 1.
     */
    public final static int TYPEBEGIN = 0x0101;
    public final static int FUN_SALE = 0x0102; // 消费
    public final static int FUN_SALEVOID = 0x0103; // 消费撤销
    public final static int FUN_REFUND = 0x0104; // 退货
    public final static int FUN_PREAUTH = 0x0105; // 预授权
    public final static int FUN_PREAUTH_VOID = 0x0106; // 预授权撤销
    public final static int FUN_PREAUTH_COMPLETE_NOTIFY = 0x0107; // 预授权完成通知
    public final static int FUN_PREAUTH_COMPLETE_REQUEST = 0x0108; // 预授权完成请求
    public final static int FUN_PREAUTH_COMPLETE_REQUEST_VOID = 0x0109; // 预授权完成请求撤销
    public final static int FUN_PREAUTH_QUERY = 0x010a; // 预授权查询
    public final static int FUN_HAND_PREAUTHVOID= 0x010b;
    public final static int FUN_HAND_PREAUTHCOMPLETE= 0x010c;
    public final static int FUN_HAND_PREAUTHCOMPLETE_VOID= 0x010d;

    public final static int FUN_STAGE_SALE = 0x010e; //  分期付款
    public final static int FUN_STAGE_SALEVOID = 0x010f; //  分期付款撤销
    public final static int FUN_STAGE_REFUND = 0x0110; //  分期退货


    public final static int FUN_FIND_SIGN = 0x0111;
    public final static int FUN_FIND_SIGN_REQUEST = 0x0112;
    public final static int FUN_FIND_CHECK = 0x0113;
    public final static int FUN_FIND_COLLECTION = 0x0114;
    public final static int FUN_CASH_COLLECTION = 0x0115;
    public final static int FUN_UPCASH_SALE_CL = 0x0116;
    public final static int FUN_UPCASH_SALE = 0x0117;
    public final static int FUN_UPCASH_QUERY_BALANCE = 0x0118;
    public final static int FUN_UPCASH_QUERY_DETAIL = 0x0119;
    public final static int FUN_UPCASH_OFFLINE_REFUND = 0x011A;
    /**
     * Codes 0x011c to 0x011e are not assigned; the next one is 0x011f. Every code must stay
     * unique, since they are compared as plain ints.
     */
    public final static int FUN_QUERYBALANCE = 0x011b;//电子钱包:余额查询
    public final static int FUN_EC_TRANSFER_CASH = 0x011f;//电子钱包:圈存
    public final static int FUN_EC_TRANSFER_FROM = 0x0120;// 电子钱包:有现金圈提
    public final static int FUN_EC_TRANSFER_NOFROM = 0x0121;// 电子钱包:无现金圈提
    public final static int FUN_EC_TRANSDER_CASH_VOID = 0x0122;// 电子钱包:圈存撤销

}
