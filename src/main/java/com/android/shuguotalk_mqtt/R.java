package com.android.shuguotalk_mqtt;

public final class R
{

    public static final class string
    {

        public static final int app_name = 2131296284;

        public string()
        {
        }
    }

    public R()
    {
    }
}
