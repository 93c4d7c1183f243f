package com.torbelio.voice.mobile.entry;

/**
 * Server answer to the SMS request: {"status":..,"msg":..,"result":{"id":..}}. The id is sent back
 * with the code the user types.
 */
public class ResponseBean {

    private int status;
    private String msg;
    private ResultBean result;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public ResultBean getResultBean() {
        return result;
    }

    @Override
    public String toString() {
        return "ResponseBean{" +
                "status=" + status +
                ", msg='" + msg + '\'' +
                ", result=" + result +
                '}';
    }

    public static class ResultBean {

        private int id;

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "ResultBean{" +
                    "id=" + id +
                    '}';
        }
    }
}
