/*
 * Static helpers for checking a password, turning date-time strings into Korean year-month-day
 * text, computing a one-year expiry date and reading an asset into a string. The two date methods
 * take the part before T from convertDate and parse it with yyyy-M-d.
 */
package com.zenrolio.rope.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    public static boolean validationPasswd(String password){
        Pattern pattern;
        Matcher matcher;

        // Needs a digit, a lowercase ASCII letter and eight or more non-line-terminator
        // characters; abc12345 passes, ABCDEFG1 fails.
        String PASSWORD_PATTERN = "^(?=.*\\d)(?=.*[a-z]).{8,}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        if(matcher.matches()){
            return true;
        } else {
            return false;
        }
    }

    public static String convertDate(String _date){
        String returnDate = "";

        if(_date == null || _date.equals("")){
            return returnDate;
        }

        String[] date;
        // Keeps the part before the first T, or the whole string if there is none; each part is
        // also logged.
        date = _date.split("T");

        for (String str : date){
            Log.e("test", "convertDate = "+str);
        }

        returnDate = date[0];

        return returnDate;
    }

    public static String convertDateFormat(String _date){
        //'T' 앞의 날짜 부분(yyyy-M-d)만 사용
        String returnDate = _date;

        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-M-d");

        Date parseDate;
        try {
            // Example: 2020-03-05T10:00 gives 2020년 3월 5일. Null, empty or unparseable input makes
            // parse throw, so the input returns unchanged.
            parseDate = dFormat.parse(convertDate(_date));

            Calendar sCal = Calendar.getInstance();
            sCal.setTime(parseDate);

            returnDate = sCal.get(Calendar.YEAR) + "년 " +
                    (sCal.get(Calendar.MONTH) + 1) + "월 " +
                    sCal.get(Calendar.DAY_OF_MONTH) + "일";

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnDate;
    }

    public static String calcExDate(String _date){
        //'T' 앞의 날짜 부분(yyyy-M-d)만 사용, 1년 후 전날을 만료일로 계산
        String returnDate = _date;

        DateFormat dFormat = new SimpleDateFormat("yyyy-M-d");

        Date parseDate;
        try {
            parseDate = dFormat.parse(convertDate(_date));

            Calendar sCal = Calendar.getInstance();
            sCal.setTime(parseDate);

            int year = sCal.get(Calendar.YEAR);
            int month = sCal.get(Calendar.MONTH) + 1;

            int date;
            // The expiry is the day before the same date a year later. Example: 2020-3-15 gives
            // 2021년 3월 14일. On the 1st the month steps back and that month's last day next year is
            // used. Example: 2020-3-1 gives 2021년 2월 28일, and 2020-1-1 gives 2020년 12월 31일.
            if(sCal.get(Calendar.DAY_OF_MONTH) == 1){
                if(month == 1){
                    month = 12;
                    year = year - 1;
                } else {
                    month = month - 1;
                }
                // Calendar months count from zero, hence month - 1; the day is still 1, so
                // getActualMaximum reads the intended month.
                sCal.set(year +1 , month - 1, sCal.get(Calendar.DAY_OF_MONTH));
                date = sCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            } else {
                date = sCal.get(Calendar.DAY_OF_MONTH) - 1;
            }

            returnDate = (year+1) + "년 "
                    + month  + "월 "
                    + date + "일";

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnDate;
    }

    public static String readAsset(Context context, String filename) {

        if (context == null || context.getResources() == null || context.getResources().getAssets() == null)
            return null;

        AssetManager asset = context.getResources().getAssets();
        String readed = null;
        InputStream inputStream = null;
        try {
            inputStream = asset.open(filename);
            // available() sizes the buffer for one read. An empty asset or any exception leaves
            // the result null. Bytes are decoded with the platform default charset.
            int size = inputStream.available();
            if (size > 0) {
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                readed = new String(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ignore) {
            }
        }
        return readed;
    }
}
