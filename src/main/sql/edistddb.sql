-- The X12 standards database: segments, their elements, composite components and code lists
-- for releases 4010 and 5010 (envelope and 850 Purchase Order). The build runs this script with
-- org.h2.tools.RunScript into target/classes/edistddb.mv.db.
DROP ALL OBJECTS;

CREATE TABLE segment (
    ts_release VARCHAR(10) NOT NULL,
    ts_num     VARCHAR(10) NOT NULL,  -- transaction set number, or ENV for the envelope
    segm_id    VARCHAR(3)  NOT NULL,
    pos        INT         NOT NULL,
    name       VARCHAR(100),
    req        VARCHAR(1),
    max_loop   VARCHAR(10),
    loop_id    INT,
    level      INT,
    loop_rpt   VARCHAR(10),
    loop_start INT,
    notes      VARCHAR(255),
    PRIMARY KEY (ts_release, ts_num, segm_id)
);

CREATE TABLE element (
    ts_release  VARCHAR(10) NOT NULL,
    segm_id     VARCHAR(3)  NOT NULL,
    seq         INT         NOT NULL,
    elem_id     VARCHAR(10) NOT NULL,  -- data element number or composite id
    name        VARCHAR(100),
    req         VARCHAR(1),
    subelements BOOLEAN DEFAULT FALSE NOT NULL,
    PRIMARY KEY (ts_release, segm_id, seq)
);

CREATE TABLE composite (
    ts_release   VARCHAR(10) NOT NULL,
    composite_id VARCHAR(10) NOT NULL,
    seq          INT         NOT NULL,
    elem_id      VARCHAR(10) NOT NULL,
    name         VARCHAR(100),
    req          VARCHAR(1),
    PRIMARY KEY (ts_release, composite_id, seq)
);

CREATE TABLE definition (
    ts_release VARCHAR(10) NOT NULL,
    elem_id    VARCHAR(10) NOT NULL,
    code       VARCHAR(10) NOT NULL,
    descr      VARCHAR(255),
    PRIMARY KEY (ts_release, elem_id, code)
);

-- Release 4010

INSERT INTO segment (ts_release, ts_num, segm_id, pos, name, req) VALUES
('4010', 'ENV', 'ISA', 1, 'Interchange Control Header', 'M'),
('4010', 'ENV', 'GS', 2, 'Functional Group Header', 'M'),
('4010', 'ENV', 'GE', 3, 'Functional Group Trailer', 'M'),
('4010', 'ENV', 'IEA', 4, 'Interchange Control Trailer', 'M'),
('4010', '850', 'ST', 10, 'Transaction Set Header', 'M'),
('4010', '850', 'BEG', 20, 'Beginning Segment for Purchase Order', 'M'),
('4010', '850', 'REF', 50, 'Reference Identification', 'O'),
('4010', '850', 'PER', 60, 'Administrative Communications Contact', 'O'),
('4010', '850', 'DTM', 150, 'Date/Time Reference', 'O'),
('4010', '850', 'N1', 310, 'Name', 'O'),
('4010', '850', 'N3', 330, 'Address Information', 'O'),
('4010', '850', 'N4', 340, 'Geographic Location', 'O'),
('4010', '850', 'PO1', 1010, 'Baseline Item Data', 'M'),
('4010', '850', 'PID', 1050, 'Product/Item Description', 'O'),
('4010', '850', 'CTT', 2010, 'Transaction Totals', 'O'),
('4010', '850', 'SE', 2030, 'Transaction Set Trailer', 'M');

INSERT INTO element (ts_release, segm_id, seq, elem_id, name, req) VALUES
('4010', 'ISA', 1, 'I01', 'Authorization Information Qualifier', 'M'),
('4010', 'ISA', 2, 'I02', 'Authorization Information', 'M'),
('4010', 'ISA', 3, 'I03', 'Security Information Qualifier', 'M'),
('4010', 'ISA', 4, 'I04', 'Security Information', 'M'),
('4010', 'ISA', 5, 'I05', 'Interchange ID Qualifier', 'M'),
('4010', 'ISA', 6, 'I06', 'Interchange Sender ID', 'M'),
('4010', 'ISA', 7, 'I05', 'Interchange ID Qualifier', 'M'),
('4010', 'ISA', 8, 'I07', 'Interchange Receiver ID', 'M'),
('4010', 'ISA', 9, 'I08', 'Interchange Date', 'M'),
('4010', 'ISA', 10, 'I09', 'Interchange Time', 'M'),
('4010', 'ISA', 11, 'I10', 'Interchange Control Standards Identifier', 'M'),
('4010', 'ISA', 12, 'I11', 'Interchange Control Version Number', 'M'),
('4010', 'ISA', 13, 'I12', 'Interchange Control Number', 'M'),
('4010', 'ISA', 14, 'I13', 'Acknowledgment Requested', 'M'),
('4010', 'ISA', 15, 'I14', 'Usage Indicator', 'M'),
('4010', 'ISA', 16, 'I15', 'Component Element Separator', 'M'),
('4010', 'GS', 1, '479', 'Functional Identifier Code', 'M'),
('4010', 'GS', 2, '142', 'Application Sender''s Code', 'M'),
('4010', 'GS', 3, '124', 'Application Receiver''s Code', 'M'),
('4010', 'GS', 4, '373', 'Date', 'M'),
('4010', 'GS', 5, '337', 'Time', 'M'),
('4010', 'GS', 6, '28', 'Group Control Number', 'M'),
('4010', 'GS', 7, '455', 'Responsible Agency Code', 'M'),
('4010', 'GS', 8, '480', 'Version / Release / Industry Identifier Code', 'M'),
('4010', 'GE', 1, '97', 'Number of Transaction Sets Included', 'M'),
('4010', 'GE', 2, '28', 'Group Control Number', 'M'),
('4010', 'IEA', 1, 'I16', 'Number of Included Functional Groups', 'M'),
('4010', 'IEA', 2, 'I12', 'Interchange Control Number', 'M'),
('4010', 'ST', 1, '143', 'Transaction Set Identifier Code', 'M'),
('4010', 'ST', 2, '329', 'Transaction Set Control Number', 'M'),
('4010', 'BEG', 1, '353', 'Transaction Set Purpose Code', 'M'),
('4010', 'BEG', 2, '92', 'Purchase Order Type Code', 'M'),
('4010', 'BEG', 3, '324', 'Purchase Order Number', 'M'),
('4010', 'BEG', 4, '328', 'Release Number', 'O'),
('4010', 'BEG', 5, '373', 'Date', 'M'),
('4010', 'BEG', 6, '367', 'Contract Number', 'O'),
('4010', 'REF', 1, '128', 'Reference Identification Qualifier', 'M'),
('4010', 'REF', 2, '127', 'Reference Identification', 'X'),
('4010', 'REF', 3, '352', 'Description', 'X'),
('4010', 'REF', 4, 'C040', 'Reference Identifier', 'O'),
('4010', 'PER', 1, '366', 'Contact Function Code', 'M'),
('4010', 'PER', 2, '93', 'Name', 'O'),
('4010', 'PER', 3, '365', 'Communication Number Qualifier', 'X'),
('4010', 'PER', 4, '364', 'Communication Number', 'X'),
('4010', 'PER', 5, '365', 'Communication Number Qualifier', 'X'),
('4010', 'PER', 6, '364', 'Communication Number', 'X'),
('4010', 'DTM', 1, '374', 'Date/Time Qualifier', 'M'),
('4010', 'DTM', 2, '373', 'Date', 'X'),
('4010', 'DTM', 3, '337', 'Time', 'X'),
('4010', 'DTM', 4, '623', 'Time Code', 'O'),
('4010', 'N1', 1, '98', 'Entity Identifier Code', 'M'),
('4010', 'N1', 2, '93', 'Name', 'X'),
('4010', 'N1', 3, '66', 'Identification Code Qualifier', 'X'),
('4010', 'N1', 4, '67', 'Identification Code', 'X'),
('4010', 'N3', 1, '166', 'Address Information', 'M'),
('4010', 'N3', 2, '166', 'Address Information', 'O'),
('4010', 'N4', 1, '19', 'City Name', 'O'),
('4010', 'N4', 2, '156', 'State or Province Code', 'O'),
('4010', 'N4', 3, '116', 'Postal Code', 'O'),
('4010', 'N4', 4, '26', 'Country Code', 'O'),
('4010', 'PO1', 1, '350', 'Assigned Identification', 'O'),
('4010', 'PO1', 2, '330', 'Quantity Ordered', 'X'),
('4010', 'PO1', 3, '355', 'Unit or Basis for Measurement Code', 'O'),
('4010', 'PO1', 4, '212', 'Unit Price', 'X'),
('4010', 'PO1', 5, '639', 'Basis of Unit Price Code', 'O'),
('4010', 'PO1', 6, '235', 'Product/Service ID Qualifier', 'X'),
('4010', 'PO1', 7, '234', 'Product/Service ID', 'X'),
('4010', 'PO1', 8, '235', 'Product/Service ID Qualifier', 'X'),
('4010', 'PO1', 9, '234', 'Product/Service ID', 'X'),
('4010', 'PID', 1, '349', 'Item Description Type', 'M'),
('4010', 'PID', 2, '750', 'Product/Process Characteristic Code', 'O'),
('4010', 'PID', 3, '559', 'Agency Qualifier Code', 'X'),
('4010', 'PID', 4, '751', 'Product Description Code', 'X'),
('4010', 'PID', 5, '352', 'Description', 'X'),
('4010', 'CTT', 1, '354', 'Number of Line Items', 'M'),
('4010', 'CTT', 2, '347', 'Hash Total', 'O'),
('4010', 'SE', 1, '96', 'Number of Included Segments', 'M'),
('4010', 'SE', 2, '329', 'Transaction Set Control Number', 'M');

UPDATE element SET subelements = TRUE WHERE elem_id = 'C040';

INSERT INTO composite (ts_release, composite_id, seq, elem_id, name, req) VALUES
('4010', 'C040', 1, '128', 'Reference Identification Qualifier', 'M'),
('4010', 'C040', 2, '127', 'Reference Identification', 'M'),
('4010', 'C040', 3, '128', 'Reference Identification Qualifier', 'X'),
('4010', 'C040', 4, '127', 'Reference Identification', 'X'),
('4010', 'C040', 5, '128', 'Reference Identification Qualifier', 'X'),
('4010', 'C040', 6, '127', 'Reference Identification', 'X');

INSERT INTO definition (ts_release, elem_id, code, descr) VALUES
('4010', 'I01', '00', 'No Authorization Information Present'),
('4010', 'I01', '03', 'Additional Data Identification'),
('4010', '479', 'PO', 'Purchase Order'),
('4010', '479', 'IN', 'Invoice Information'),
('4010', '479', 'SH', 'Ship Notice/Manifest'),
('4010', '479', 'FA', 'Functional or Application Acknowledgment'),
('4010', '143', '850', 'Purchase Order'),
('4010', '143', '810', 'Invoice'),
('4010', '143', '856', 'Ship Notice/Manifest'),
('4010', '143', '997', 'Functional Acknowledgment'),
('4010', '128', 'DP', 'Department Number'),
('4010', '128', 'IA', 'Internal Vendor Number'),
('4010', '128', 'PO', 'Purchase Order Number'),
('4010', '128', 'VR', 'Vendor ID Number'),
('4010', '128', 'ZZ', 'Mutually Defined'),
('4010', '374', '002', 'Delivery Requested'),
('4010', '374', '010', 'Requested Ship'),
('4010', '374', '037', 'Ship Not Before'),
('4010', '374', '038', 'Ship No Later'),
('4010', '98', 'BT', 'Bill To'),
('4010', '98', 'BY', 'Buying Party (Purchaser)'),
('4010', '98', 'SF', 'Ship From'),
('4010', '98', 'ST', 'Ship To'),
('4010', '98', 'VN', 'Vendor');

-- Release 5010: the same rows, then what 5010 changed

INSERT INTO segment (ts_release, ts_num, segm_id, pos, name, req)
    SELECT '5010', ts_num, segm_id, pos, name, req FROM segment WHERE ts_release = '4010';
INSERT INTO element (ts_release, segm_id, seq, elem_id, name, req, subelements)
    SELECT '5010', segm_id, seq, elem_id, name, req, subelements FROM element WHERE ts_release = '4010';
INSERT INTO composite (ts_release, composite_id, seq, elem_id, name, req)
    SELECT '5010', composite_id, seq, elem_id, name, req FROM composite WHERE ts_release = '4010';
INSERT INTO definition (ts_release, elem_id, code, descr)
    SELECT '5010', elem_id, code, descr FROM definition WHERE ts_release = '4010';

UPDATE segment SET name = 'Reference Information' WHERE ts_release = '5010' AND segm_id = 'REF';
UPDATE segment SET name = 'Party Identification' WHERE ts_release = '5010' AND segm_id = 'N1';
UPDATE segment SET name = 'Party Location' WHERE ts_release = '5010' AND segm_id = 'N3';
UPDATE element SET elem_id = 'I65', name = 'Repetition Separator'
    WHERE ts_release = '5010' AND segm_id = 'ISA' AND seq = 11;
INSERT INTO element (ts_release, segm_id, seq, elem_id, name, req) VALUES
('5010', 'ST', 3, '1705', 'Implementation Convention Reference', 'O');
