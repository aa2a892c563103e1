-- Stand-in data for the stubs/ server (MillSysServer): sample rows for each mode
-- of ResultColumns, and the server's own store of saved columns.

insert into fieldlst (table_name, column_name, column_alias, reference, length) values
  ('name', 'nameformn', 'Formatted Name', null, 40),
  ('name', 'namefirst', 'First Name', null, 20),
  ('name', 'namelast', 'Last Name', null, 30),
  ('name', 'nameprefix', 'Prefix', 'PREFIX', 6),
  ('address', 'addrcity', 'City', null, 30),
  ('address', 'addrstate', 'State', 'STATE', 6),
  ('address', 'addrstreet', 'Street', null, 40),
  ('address', 'addrzip', 'Zip', null, 10),
  ('corebio', 'coressnum', 'SSN', null, 11),
  ('corebio', 'corebirth', 'Birth Date', null, 8),
  ('corebio', 'coregender', 'Gender', 'GENDER', 6),
  ('corebio', 'matstatus', 'Marital Status', 'MARITL', 10),
  ('relation', 'relname', 'Related Name', null, 40),
  ('relation', 'reltype', 'Relation Type', 'RELTYP', 6),
  ('internetaddress', 'intemail', 'Email', null, 60),
  ('phone', 'phnnumber', 'Phone Number', null, 20),
  ('phone', 'phntype', 'Phone Type', 'PHTYPE', 6),
  ('jobs', 'jobemploy', 'Employer', null, 40),
  ('jobs', 'jobtitle', 'Job Title', null, 40),
  ('donor', 'donfirst', 'First Gift', null, 8),
  ('donor', 'donstatus', 'Donor Status', 'DNSTAT', 6),
  ('actions', 'acttype', 'Action Type', 'ACTTYP', 6),
  ('attribute', 'attcode', 'Attribute', 'ATTRIB', 6),
  ('custombio', 'cbiint1', 'Interest', 'INTRST', 6),
  ('customprospect', 'cprlevel', 'Level', 'LEVEL', 6),
  ('plannedgifts', 'plavehicle', 'Vehicle', 'VEHICL', 6),
  ('proposal', 'prostage', 'Stage', 'STAGE', 6),
  ('rating', 'ratcap', 'Capacity', 'CAPAC', 6);

insert into table_options (options_tablenum, options_name, options_display, options_removed) values
  (61, 'internetaddress', 'Internet Address', '0'),
  (62, 'phone', 'Phone', '0'),
  (63, 'jobs', 'Jobs', '0'),
  (64, 'donor', 'Donor', '0'),
  (65, 'actions', 'Actions', '0'),
  (66, 'attribute', 'Attribute', '0'),
  (67, 'plannedgifts', 'Planned Gifts', '0'),
  (68, 'proposal', 'Proposal', '0'),
  (69, 'custombio', 'Cust. Bio', '0'),
  (70, 'customprospect', 'Cust. Prospect', '0'),
  (71, 'rating', 'Rating', '1');

-- the server's store: the 41-character column records saved per user and mode
create table search_columns (
  user_name varchar(30),
  mode varchar(2),
  columns varchar(1000),
  primary key (user_name, mode)
);

insert into search_columns (user_name, mode, columns) values
  ('demo', '0', rpad('nameformn', 11) || rpad('Formatted Name', 30) ||
                rpad('addrstate', 10) || 'v' || rpad('State', 30) ||
                rpad('addrcity', 11) || rpad('City', 30)),
  ('demo', '1', rpad('nameformn', 11) || rpad('Formatted Name', 30) ||
                rpad('reltype', 10) || 'c' || rpad('Relation Type', 30)),
  ('demo', '2', rpad('PCount', 11) || rpad('Prospect Count', 30) ||
                rpad('nameformn', 11) || rpad('Formatted Name', 30)),
  ('demo', '3', rpad('nameformn', 11) || rpad('Formatted Name', 30)),
  ('demo', '4', rpad('addrstate', 11) || rpad('State', 30));
