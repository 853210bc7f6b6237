-- Schema for the service's jobs; load with: mariadb test < src/main/resources/schema.sql
create table if not exists ctl_sql (sql_id varchar(50) primary key, sql_text varchar(4000) not null, module_id int);
create table if not exists app_user (user_id int auto_increment primary key, user_name varchar(50) not null unique, password varchar(100) not null, hospital_id int, db_name varchar(100), db_schema varchar(100));
create or replace procedure sp_login(p_user varchar(50), p_password varchar(100)) select user_id, hospital_id, db_name, db_schema from app_user where user_name = p_user and password = p_password;
