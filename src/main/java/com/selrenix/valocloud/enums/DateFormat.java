package com.selrenix.valocloud.enums;

/**
 * In both patterns the month comes before the day, e.g. "01/31/2000".
 */
public enum DateFormat {
    /**
     * Представление даты в 24-часовом формате: <i>"10:00,  01/01/2000"</i>
     */
    dateWithTime("HH:mm,  MM/dd/yyyy"),

    /**
     * Только дата, без временного остатка: <i>"01/01/2000"</i>
     */
    date("MM/dd/yyyy");

    private String dateType;

    /**
     * An empty pattern falls back to "yyyy/MM/dd HH:mm:ss"; both constants here are non-empty.
     */
    DateFormat(String entity) {
        if (entity.length() == 0) {
            this.dateType = "yyyy/MM/dd HH:mm:ss";
        } else {
            this.dateType = entity;
        }
    }

    public String getDateType() {
        return dateType;
    }

    /**
     * Получить тип представления даты по активной вкладке
     *
     * @param currentTab текущая вкладка
     * @return {@link DateFormat#date}, если в текущей вкладке отображается
     * только дата, иначе {@link DateFormat#dateWithTime}
     */
    public static DateFormat getDateFormat(String currentTab) {
        if ("in_process".equals(currentTab))
            return date;
        return dateWithTime;
    }
}
