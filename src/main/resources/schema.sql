create table if not exists import_demo (name varchar(64), phone varchar(32));
