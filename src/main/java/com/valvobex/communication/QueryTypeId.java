package com.valvobex.communication;

public enum QueryTypeId {

    /** simple prompt, text input **/
    TEXT_INPUT_ONLY(0),
    /** login screen **/
    LOGIN(1),
    /** wrong password prompt **/
    WRONG_PWD(2),
    /** simple prompt, y/n input **/
    YES_NO(3),
    /** create char screen **/
    CREATE_CHAR(4),
    /** simple prompt, confirmation **/
    CONFIRM(5),
    /** register new account **/
    YES_NO_NEW_ACCOUNT(6),
    LOGIN_EXISTING_ACCOUNT(9992),
    CREATE_CHAR_NAME(9993),
    CREATE_CHAR_PWD(9994),
    CHOOSE_SKILL_FOR_RUNE(9995),
    CHOOSE_PLAYER_TO_LOGIN(9996),
    NOT_CONNECTED_TERMS(9997),
    NOT_CONNECTED_START_SCREEN(9998),
    NOT_CONNECTED_ASK_RECONNECT(9999)
    ;

    private int id;

    private QueryTypeId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static QueryTypeId getInstanceById(int id) {
        for (QueryTypeId instance : QueryTypeId.values()) {
            if (instance.id == id) {
                return instance;
            }
        }
        return null;
    }
}
