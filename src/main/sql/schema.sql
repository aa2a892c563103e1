-- The tables that ResultColumns reads and writes through CallExecuteStatementTab.

-- the columns of each table, with the alias shown and the code table they refer to
create table fieldlst (
  table_name varchar(30),
  column_name varchar(10),
  column_alias varchar(30),
  reference varchar(10),
  length int
);

-- the optional tables, whether they are in use, and their display names
create table table_options (
  options_tablenum int,
  options_name varchar(30),
  options_display varchar(30),
  options_removed char(1)
);
