package com.cyvifen.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyvifen.android.context.DeviceEntity;
import com.cyvifen.android.context.FileEntity;
import com.cyvifen.android.context.SessionEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Класс для базовых операций с БД.
 */
public class OperationsBD {

    /**
     * Объект интерфейса хелпера.
     */
    private DBHelper dbHelper;

    public OperationsBD(Context context) {
        // Each instance owns its own helper, and close() releases only that helper.
        dbHelper = new DBHelper(context);
    }

    /**
     * Преобразование даты в integer значение unixtime для хранения в БД (в секундах).
     *
     * @param date - объект класса Date.
     * @return unixtime
     */
    public static int getDateToInt(Date date) {
        int time = 0;
        if (date != null)
            time = (int) (date.getTime() / 1000);
        return time;
    }

    /**
     * Преобразование unixtime в объект класса Date
     *
     * @param timeUnix
     * @return Date Date.
     */
    public static Date setIntToDate(int timeUnix) {
        Date date = null;
        // Zero maps back to null to mirror getDateToInt. A Date exactly at the epoch therefore
        // reads back as null.
        if (timeUnix != 0)
            date = new Date(timeUnix * 1000L);
        return date;
    }

    /**
     * Вставка в БД новой сессии.
     *
     * @param sessionEntity - объект сессии.
     * @return id строки.
     */
    public int insertSessionEntity(SessionEntity sessionEntity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("session", sessionEntity.getSession());
        cv.put("date_start", getDateToInt(sessionEntity.getDateStart()));
        cv.put("date_stop", getDateToInt(sessionEntity.getDateStop()));
        cv.put("status_flag", sessionEntity.getFlagStatus());
        cv.put("flag_send_start", sessionEntity.getFlagSendStart());
        cv.put("flag_send_stop", sessionEntity.getFlagSendStop());
        // insert returns -1 when the row could not be written, and that value is passed on
        // unchanged as the id.
        long id = db.insert("session_table", null, cv);
        Log.v("db_operation", "1 create " + String.valueOf(id));
        return (int) id;
    }

    /**
     * Вставка в БД нового файла.
     *
     * @param session_id ---id родительской сессии.
     * @param session    ---ид сессии, имеющий вид UUID
     * @param number     ---порядковый номер файла (прямая нумерация 0,1,2,3...)
     * @param path      ---путь к файлу.
     * @return ---id строки.
     */
    public int insertFileEntity(int session_id, String session, int number, String path, int flag_send) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        long rowID;

        cv.put("session_id", session_id);
        cv.put("session", session);
        cv.put("number", number);
        cv.put("path", path);
        cv.put("flag_send", flag_send);
        // Returns -1 if the insert fails.
        rowID = db.insert("files_table", null, cv);

        return (int) rowID;
    }

    /**
     * Вставка в БД нового файла.
     *
     * @param fileEntity - объект файла сессии.
     * @return ---id строки.
     */
    public int insertFileEntity(FileEntity fileEntity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        long rowID;

        cv.put("session_id", fileEntity.getSessionId());
        cv.put("session", fileEntity.getSession());
        cv.put("number", fileEntity.getNumber());
        cv.put("path", fileEntity.getPath());
        cv.put("flag_send", fileEntity.getFlagSend());
        rowID = db.insert("files_table", null, cv);

        return (int) rowID;
    }

    /**
     * Удаление сессии по номеру id
     *
     * @param id ---номер id строки.
     */
    public void deleteSession(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the session row is removed; rows in files_table that refer to it are not touched
        // here.
        db.delete("session_table", "id= ?", new String[]{String.valueOf(id)});
    }

    /**
     * Удаление файла по номеру id
     *
     * @param id ---номер id строки.
     */
    public void deleteFile(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("files_table", "id= ?", new String[]{String.valueOf(id)});
    }

    /**
     * Удаление всех строк из таблицы сессий.
     */
    public void deleteSessionAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("session_table", null, null);
    }

    /**
     * Удаление всех строк из таблицы файлов.
     */
    public void deleteFileAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("files_table", null, null);
    }

    /**
     * Удаление всех строк из таблицы устройств.
     */
    public void deleteDevicesAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("devices_table", null, null);
        db.close();
    }

    /**
     * Замена всех устройств в таблице переданным списком.
     * 
     * @param devices ---список устройств.
     */
    public void updateDevices(List<DeviceEntity> devices) {
        // The old rows are deleted before the new list is inserted, and the two steps share no
        // transaction. An empty list leaves the table empty.
        deleteDevicesAll();
        // deleteDevicesAll closes the database, so a fresh handle must be fetched here; reusing
        // one taken before that call would mean writing through a closed database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (DeviceEntity entity : devices) {
            ContentValues cv = new ContentValues();
            cv.put("device_id", entity.getDevice_id());
            cv.put("serial_number", entity.getSerial_number());
            cv.put("device_mac", entity.getDevice_mac());
            db.insert("devices_table", null, cv);
        }

    }

    /**
     * Закрытие существующей сессии.
     *
     * @param sessionEntity ---сессия.
     */
    public void updateCloseSession(SessionEntity sessionEntity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("date_stop", getDateToInt(sessionEntity.getDateStop()));
        cv.put("status_flag", sessionEntity.getFlagStatus());
        // Only the stop date and status are written. The row is matched by sessionEntity.getId(),
        // so an entity without a stored id updates nothing.
        db.update("session_table", cv, "id= ?", new String[]{String.valueOf(sessionEntity.getId())});
    }

    /**
     * Обновить напраленное состояние открытия сессии на сервере
     *
     * @param id ---id строки сессии.
     */
    public void updateFlagSendStartSession(int id, int flag_send_start) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("flag_send_start", flag_send_start);
        db.update("session_table", cv, "id= ?", new String[]{String.valueOf(id)});
    }

    /**
     * Обновить напраленное состояние закрытия сессии на сервере
     *
     * @param id ---id строки сессии.
     */
    public void updateFlagSendStopSession(int id, int flag_send_stop) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("flag_send_stop", flag_send_stop);
        db.update("session_table", cv, "id= ?", new String[]{String.valueOf(id)});
    }

    /**
     * Обновление статуса отправки файла
     */
    public void updateFlagSendFile(int id, int flag_send) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("flag_send", flag_send);
        db.update("files_table", cv, "id= ?", new String[]{String.valueOf(id)});
    }

    /**
     * Обновление файла.
     *
     * @param fileEntity ---обновленный объект файла.
     * @param sessionId  ---id сессии.
     */
    public void updateFile(FileEntity fileEntity, int sessionId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The session row id comes from the argument, not from fileEntity. The session string
        // column is not changed by this update.
        cv.put("session_id", sessionId);
        cv.put("number", fileEntity.getNumber());
        cv.put("path", fileEntity.getPath());
        cv.put("flag_send", fileEntity.getFlagSend());

        db.update("files_table", cv, "id= ?", new String[]{String.valueOf(fileEntity.getFileId())});

    }
    

    /**
     * Формирование списка сессий.
     *
     * @return ArrayList ---список сессий.
     */
    public ArrayList<SessionEntity> getSessionList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
//        Очистим список
        ArrayList<SessionEntity> list = new ArrayList<>();
        // запрос на выборку
        Cursor c = db.rawQuery("SELECT  id,session,date_start,date_stop,status_flag, flag_send_start, flag_send_stop FROM session_table", null);

        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            do {
                SessionEntity sessionEntity = new SessionEntity();
                sessionEntity.setId(c.getInt(c.getColumnIndex("id")));
                sessionEntity.setSession(c.getString(c.getColumnIndex("session")));
                sessionEntity.setDateStart(setIntToDate(c.getInt(c.getColumnIndex("date_start"))));
                sessionEntity.setDateStop(setIntToDate(c.getInt(c.getColumnIndex("date_stop"))));
                sessionEntity.setFlagStatus(c.getInt(c.getColumnIndex("status_flag")));
                sessionEntity.setFlagSendStart(c.getInt(c.getColumnIndex("flag_send_start")));
                sessionEntity.setFlagSendStop(c.getInt(c.getColumnIndex("flag_send_stop")));
                list.add(sessionEntity);

            } while (c.moveToNext());
        }
        c.close();

        return list;
    }

    /**
     * Формирование списка всех файлов.
     *
     * @return ArrayList ---список файлов.
     */
    public ArrayList<FileEntity> getFilesList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
//        Очистим список
        ArrayList<FileEntity> list = new ArrayList<>();
        // запрос на выборку
        Cursor c = db.rawQuery("SELECT  id,session,number,path,flag_send FROM files_table", null);

        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            do {
                FileEntity fileEntity = new FileEntity();
                fileEntity.setFileId(c.getInt(c.getColumnIndex("id")));
                fileEntity.setSession(c.getString(c.getColumnIndex("session")));
                fileEntity.setNumber(c.getInt(c.getColumnIndex("number")));
                fileEntity.setPath(c.getString(c.getColumnIndex("path")));
                fileEntity.setFlagSend(c.getInt(c.getColumnIndex("flag_send")));
                list.add(fileEntity);

            } while (c.moveToNext());
        }
        c.close();

        return list;
    }

    /**
     * Формирование списка сессий, открытие которых не было отправлено на сервер
     *
     * @return ArrayList ---список сессий (объекты класса SessionEntity).
     */
    public ArrayList<SessionEntity> getSessionNotSendStart() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
//        Очистим список
        ArrayList<SessionEntity> list = new ArrayList<>();
        // запрос на выборку
        Cursor c = db.rawQuery("SELECT  id,session,date_start,date_stop FROM session_table WHERE flag_send_start==?", new String[]{"0"});

        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            do {
                SessionEntity sessionEntity = new SessionEntity();
                sessionEntity.setId(c.getInt(c.getColumnIndex("id")));
                sessionEntity.setSession(c.getString(c.getColumnIndex("session")));
                sessionEntity.setDateStart(setIntToDate(c.getInt(c.getColumnIndex("date_start"))));
                sessionEntity.setDateStop(setIntToDate(c.getInt(c.getColumnIndex("date_stop"))));
                list.add(sessionEntity);

            } while (c.moveToNext());
        }
        c.close();

        return list;
    }

    /**
     * Поиск устройства в таблице по MAC-адресу
     *
     * @return первое найденное устройство или null
     */
    public DeviceEntity getDevice(String mac){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
//        Очистим список
        ArrayList<DeviceEntity> list = new ArrayList<>();
        // запрос на выборку
        Cursor c = db.rawQuery("SELECT  device_id, serial_number, device_mac FROM devices_table WHERE device_mac==?", new String[]{mac.toLowerCase()});

        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            do {
                DeviceEntity entity = new DeviceEntity();
                entity.setDevice_id(c.getInt(c.getColumnIndex("device_id")));
                entity.setSerial_number(c.getString(c.getColumnIndex("serial_number")));
                entity.setDevice_mac(c.getString(c.getColumnIndex("device_mac")));
                list.add(entity);

            } while (c.moveToNext());
        }
        c.close();

        // Several rows may share a MAC. Only the first one the cursor returns is given back, and
        // no match gives null.
        if(list.size()==0)
            return null;
        else
            return list.get(0);
    }

    /**
     * Формирование списка закрытых сессий, закрытие которых не было отправлено на сервер
     *
     * @return ArrayList ---список сессий (объекты класса SessionEntity).
     */
    public ArrayList<SessionEntity> getSessionNotSendStop() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
//        Очистим список
        ArrayList<SessionEntity> list = new ArrayList<>();
        // запрос на выборку
        Cursor c = db.rawQuery("SELECT  id,session,date_start,date_stop FROM session_table WHERE status_flag==? and flag_send_start==? and flag_send_stop==?", new String[]{"1", "1", "0"});
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            do {
                SessionEntity sessionEntity = new SessionEntity();
                sessionEntity.setId(c.getInt(c.getColumnIndex("id")));
                sessionEntity.setSession(c.getString(c.getColumnIndex("session")));
                sessionEntity.setDateStart(setIntToDate(c.getInt(c.getColumnIndex("date_start"))));
                sessionEntity.setDateStop(setIntToDate(c.getInt(c.getColumnIndex("date_stop"))));
                list.add(sessionEntity);

            } while (c.moveToNext());
        }
        c.close();

        return list;
    }

    /**
     * Формирование списка файлов, которые не были отправлены на сервер
     *
     * @return ArrayList ---список файлов (объекты класса FileEntity).
     */
    public ArrayList<FileEntity> getFilesListNotSend() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
//        Очистим список
        ArrayList<FileEntity> list = new ArrayList<>();
        // запрос на выборку
        Cursor c = db.rawQuery("SELECT  id,session,number,path FROM files_table WHERE flag_send==?", new String[]{"0"});

        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            do {
                FileEntity fileEntity = new FileEntity();
                fileEntity.setFileId(c.getInt(c.getColumnIndex("id")));
                fileEntity.setSession(c.getString(c.getColumnIndex("session")));
                fileEntity.setNumber(c.getInt(c.getColumnIndex("number")));
                fileEntity.setPath(c.getString(c.getColumnIndex("path")));
                list.add(fileEntity);

            } while (c.moveToNext());
        }
        c.close();

        return list;
    }

    /**
     * Проверка на наличие неотпраленных данных
     * @return true - есть неотправленные
     * false - данные отправлены
     */
    public Boolean checkNotSend() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // таблицы проверяются по отдельности, чтобы пустая таблица не скрывала данные другой
        Cursor c = db.rawQuery("SELECT 1 FROM files_table WHERE flag_send==? UNION ALL " +
                "SELECT 1 FROM session_table WHERE flag_send_start==? OR (status_flag==? and flag_send_stop==? )", new String[]{"0", "0", "1", "0"});
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * Формирование списка файлов, которые не были отправлены на сервер (кроме текущего)
     *
     * @return ArrayList ---список файлов (объекты класса FileEntity).
     */
    public ArrayList<FileEntity> getFilesListNotSendExceptCurrent(String session, int number) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
//        Очистим список
        ArrayList<FileEntity> list = new ArrayList<>();
        // запрос на выборку
        Cursor c = db.rawQuery("SELECT  id,session,number,path FROM files_table WHERE flag_send==? AND " +
                "(session!=? OR (session==? AND number!=?))", new String[]{"0", session, session, String.valueOf(number)});

        // ставим позицию курсора на первую строку выборки

        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            do {
                FileEntity fileEntity = new FileEntity();
                fileEntity.setFileId(c.getInt(c.getColumnIndex("id")));
                fileEntity.setSession(c.getString(c.getColumnIndex("session")));
                fileEntity.setNumber(c.getInt(c.getColumnIndex("number")));
                fileEntity.setPath(c.getString(c.getColumnIndex("path")));
                list.add(fileEntity);

            } while (c.moveToNext());
        }
        c.close();

        return list;
    }

    /**
     * Database handles obtained earlier through this instance should not be used after this call.
     */
    public void close() {
        dbHelper.close();
        Log.v("db_operation", "dbHelper close");
    }
}
