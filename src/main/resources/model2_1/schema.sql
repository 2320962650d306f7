-- Schema of the Back end database for H2 2.2, with the rows that login and start-up need.
--
-- Run it into a new database, e.g.
--   java -cp h2-2.2.224.jar org.h2.tools.RunScript -url "jdbc:h2:./demo/rensaza" -user sa -script schema.sql
-- SPECIES has a column YEAR, which H2 reserves. NON_KEYWORDS is a session setting, so every
-- connection that uses the database must carry it too: the host string given to
-- SBdb.connect("h2", ...) is "<path>;NON_KEYWORDS=YEAR".
--
-- The columns are those the code reads and writes; audit columns are the six that Audit
-- reads and writes. Tables whose class is missing carry the columns their callers name and
-- their ID columns.

SET NON_KEYWORDS YEAR;

-- Next ID counters (NextControl): one row for each table/column pair that SBdb.nextControl
-- is called with, names in upper case; next_id is the value the next call hands out.
CREATE TABLE CONTROL (
    table_name VARCHAR(30) NOT NULL,
    column_name VARCHAR(30) NOT NULL,
    next_id INTEGER NOT NULL,
    PRIMARY KEY (table_name, column_name)
);

CREATE TABLE DBVERSION (
    version VARCHAR(20),
    descr VARCHAR(255),
    modified TIMESTAMP
);

CREATE TABLE USERDEF (
    user_id INTEGER NOT NULL PRIMARY KEY,
    abr VARCHAR(20) NOT NULL,
    name VARCHAR(255),
    sys_name VARCHAR(255),
    disc CHAR(1),
    user_priv INTEGER,
    red INTEGER,
    green INTEGER,
    blue INTEGER,
    password VARCHAR(400)
);

CREATE TABLE WELLS (
    well_code VARCHAR(50) NOT NULL PRIMARY KEY,
    well_name VARCHAR(255),
    country VARCHAR(100),
    td DOUBLE PRECISION,
    units CHAR(1),
    type CHAR(1),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    field VARCHAR(255),
    oper VARCHAR(255),
    county VARCHAR(255)
);

CREATE TABLE WELL_IDENT (
    well_id INTEGER NOT NULL PRIMARY KEY,
    well_code VARCHAR(50),
    descrip VARCHAR(4000),
    acm INTEGER
);

CREATE TABLE INTERP (
    interp_id INTEGER NOT NULL PRIMARY KEY,
    descrip VARCHAR(255),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE SAMPLES (
    well_id INTEGER NOT NULL,
    samp_id INTEGER NOT NULL,
    top_depth DOUBLE PRECISION,
    base_depth DOUBLE PRECISION,
    type VARCHAR(10),
    grid_x INTEGER,
    grid_y INTEGER,
    label VARCHAR(255),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    PRIMARY KEY (well_id, samp_id)
);

CREATE TABLE ABNSCHME (
    scheme_id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE ABNSCHMBR (
    scheme_id INTEGER NOT NULL,
    entry_no INTEGER NOT NULL,
    entry_name VARCHAR(255),
    abr VARCHAR(20),
    min INTEGER,
    output_val INTEGER
);

CREATE TABLE CASDIAM (
    sort_order INTEGER,
    diam VARCHAR(50)
);

CREATE TABLE CASING (
    well_id INTEGER NOT NULL,
    depth DOUBLE PRECISION,
    diam VARCHAR(50),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE DISCS (
    disc_id CHAR(1)
);

CREATE TABLE CATEGORY (
    cat_mnem VARCHAR(20) NOT NULL PRIMARY KEY,
    disc_id CHAR(1),
    cat_name VARCHAR(255)
);

CREATE TABLE CATCOL (
    abr VARCHAR(20) NOT NULL PRIMARY KEY,
    red INTEGER,
    green INTEGER,
    blue INTEGER
);

CREATE TABLE SMPTYPES (
    type VARCHAR(10)
);

CREATE TABLE CHLABELS (
    chart_id INTEGER
);

CREATE TABLE CORES (
    well_id INTEGER NOT NULL,
    top_depth DOUBLE PRECISION,
    base_depth DOUBLE PRECISION,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    corenum VARCHAR(50)
);

CREATE TABLE CORESHIFT (
    well_id INTEGER NOT NULL,
    depth DOUBLE PRECISION,
    shift REAL
);

CREATE TABLE ENV_SCH (
    envsch_id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    acm INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE ENVSCHMBR (
    envsch_id INTEGER NOT NULL,
    term_no INTEGER NOT NULL,
    term VARCHAR(255),
    red INTEGER,
    green INTEGER,
    blue INTEGER,
    comments VARCHAR(4000)
);

CREATE TABLE ANALY_HDR (
    well_id INTEGER NOT NULL,
    analy_id INTEGER NOT NULL,
    disc_id CHAR(1),
    analyst INTEGER,
    analy_no INTEGER,
    abnsch_id INTEGER,
    envsch_id INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    top_depth DOUBLE PRECISION,
    base_depth DOUBLE PRECISION,
    date_from TIMESTAMP,
    date_to TIMESTAMP,
    remarks VARCHAR(4000),
    red INTEGER,
    green INTEGER,
    blue INTEGER,
    PRIMARY KEY (well_id, analy_id)
);

CREATE TABLE BCMMNTS (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    usamp_id INTEGER NOT NULL,
    lsamp_id INTEGER,
    disc_id CHAR(1),
    analyst INTEGER,
    comments VARCHAR(4000),
    source VARCHAR(255),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    PRIMARY KEY (well_id, interp_id, usamp_id, disc_id, analyst)
);

CREATE TABLE ENVTRN (
    source_id VARCHAR(20)
);

CREATE TABLE FAULTS (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    samp_id INTEGER NOT NULL,
    bnd INTEGER,
    throw DOUBLE PRECISION,
    label VARCHAR(255),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE GENUS (
    gen_id INTEGER NOT NULL PRIMARY KEY,
    cat_mnem VARCHAR(20),
    genus VARCHAR(255),
    sub_genus VARCHAR(255),
    q1 VARCHAR(50),
    q2 VARCHAR(50),
    q3 VARCHAR(50),
    q4 VARCHAR(50),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE IGD_DEF (
    igd_type INTEGER,
    hier INTEGER,
    name VARCHAR(30)
);

CREATE TABLE IGD_SCH (
    sch_id INTEGER NOT NULL PRIMARY KEY,
    igd_type INTEGER,
    name VARCHAR(255),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    disc CHAR(1),
    seq_type VARCHAR(20),
    parent_sch_id INTEGER
);

CREATE TABLE IGD_DICT (
    igd_id INTEGER NOT NULL PRIMARY KEY,
    sch_id INTEGER,
    name VARCHAR(255),
    u_age DOUBLE PRECISION,
    l_age DOUBLE PRECISION,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    hier INTEGER,
    abr VARCHAR(20),
    red INTEGER,
    green INTEGER,
    blue INTEGER,
    comments VARCHAR(4000)
);

CREATE TABLE CMPSTD (
    std_id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    acm INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    min_age DOUBLE PRECISION,
    max_age DOUBLE PRECISION,
    top_csu DOUBLE PRECISION,
    base_csu DOUBLE PRECISION,
    age_scale BOOLEAN,
    parent_sch_id INTEGER
);

CREATE TABLE IGD_ENV (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    top_id INTEGER NOT NULL,
    base_id INTEGER,
    envsch_id INTEGER,
    up INTEGER,
    ud INTEGER,
    lp INTEGER,
    ld INTEGER,
    qual INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE IGD_HDR (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE IGD (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    igd_type INTEGER,
    sch_id INTEGER,
    top_id INTEGER,
    base_id INTEGER,
    upp_zone INTEGER,
    low_zone INTEGER,
    upp_inf VARCHAR(255),
    low_inf VARCHAR(255),
    top_analy INTEGER,
    base_analy INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    hier INTEGER,
    top_bnd INTEGER,
    base_bnd INTEGER
);

CREATE TABLE AGE_CURVE (
    curve_id INTEGER NOT NULL PRIMARY KEY,
    sch_id INTEGER,
    title VARCHAR(255),
    units VARCHAR(50),
    linewidth REAL,
    red INTEGER,
    green INTEGER,
    blue INTEGER,
    style INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE AGE_TRACE (
    curve_id INTEGER NOT NULL,
    age DOUBLE PRECISION,
    trace_value DOUBLE PRECISION
);

CREATE TABLE IGD_COLMAP (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL
);

CREATE TABLE SBIMAGE (
    image_id INTEGER NOT NULL PRIMARY KEY,
    image_data BLOB,
    path VARCHAR(1000)
);

CREATE TABLE IMAGE_SET (
    image_set_id INTEGER NOT NULL PRIMARY KEY
);

CREATE TABLE IMAGE_SETMBR (
    image_set_id INTEGER NOT NULL,
    image_id INTEGER NOT NULL
);

CREATE TABLE INTCMMNTS (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    igd_type INTEGER,
    top_depth DOUBLE PRECISION,
    base_depth DOUBLE PRECISION,
    comments VARCHAR(4000),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE LICENCE (
    company VARCHAR(255),
    location VARCHAR(255)
);

CREATE TABLE LITHDESC (
    lith_id INTEGER NOT NULL PRIMARY KEY,
    descr VARCHAR(255),
    type CHAR(1),
    sort_order INTEGER
);

CREATE TABLE LOC (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE LOCNODE (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    node_key VARCHAR(100),
    depth DOUBLE PRECISION,
    age DOUBLE PRECISION,
    bnd INTEGER
);

CREATE TABLE LOGDEF (
    abr VARCHAR(20) NOT NULL PRIMARY KEY,
    title VARCHAR(255),
    units VARCHAR(50),
    minval REAL,
    maxval REAL,
    aslog CHAR(1),
    back_colour VARCHAR(20),
    line_colour VARCHAR(20),
    pen_style INTEGER,
    trace_style INTEGER,
    pen_width REAL,
    wrap_trace CHAR(1),
    symbol INTEGER
);

CREATE TABLE LOG_CURVE (
    curve_id INTEGER NOT NULL PRIMARY KEY,
    well_id INTEGER,
    abr VARCHAR(20),
    curve_mnem VARCHAR(50),
    filename VARCHAR(1000),
    comments VARCHAR(4000),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE LOG_TRACE (
    curve_id INTEGER NOT NULL,
    depth DOUBLE PRECISION,
    trace_value DOUBLE PRECISION
);

CREATE TABLE LTHTRNSCH (
    sch_id INTEGER
);

CREATE TABLE PREF_SYSTEM (
    pref_key VARCHAR(100) NOT NULL PRIMARY KEY,
    pref_value VARCHAR(4000)
);

CREATE TABLE PREF_USER (
    user_id INTEGER NOT NULL,
    pref_key VARCHAR(100) NOT NULL,
    pref_value VARCHAR(4000),
    PRIMARY KEY (user_id, pref_key)
);

-- Legacy charts
CREATE TABLE SBCHARTS (
    chart_id INTEGER NOT NULL PRIMARY KEY,
    well_id INTEGER,
    name VARCHAR(255),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE SBCHCLIN (
    chart_id INTEGER NOT NULL,
    interp_id INTEGER
);

CREATE TABLE SBCHPANL (
    chart_id INTEGER NOT NULL
);

CREATE TABLE SBGS (
    well_id INTEGER NOT NULL,
    depth DOUBLE PRECISION,
    grain_size DOUBLE PRECISION
);

CREATE TABLE SBILITH (
    well_id INTEGER NOT NULL,
    top_depth DOUBLE PRECISION,
    base_depth DOUBLE PRECISION,
    lith_id INTEGER
);

CREATE TABLE SBLOGTRC (
    chart_id INTEGER NOT NULL
);

CREATE TABLE SBLTHSCH (
    sch_id INTEGER
);

CREATE TABLE SBLTHMBR (
    sch_id INTEGER,
    lith_id INTEGER
);

CREATE TABLE SBLTHPAT (
    lith_id INTEGER
);

CREATE TABLE SBLTHTRN (
    sch_id INTEGER
);

CREATE TABLE SBQLITH (
    well_id INTEGER NOT NULL,
    top_depth DOUBLE PRECISION,
    type CHAR(1),
    alignment CHAR(1),
    plotpos REAL,
    lith_id INTEGER
);

CREATE TABLE SBSCALES (
    scale INTEGER
);

CREATE TABLE SBSLITH (
    well_id INTEGER NOT NULL,
    samp_id INTEGER NOT NULL,
    lith_id INTEGER,
    percnt INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE SBSSR (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    samp_id INTEGER NOT NULL,
    age DOUBLE PRECISION,
    age_below DOUBLE PRECISION,
    ageplus REAL,
    ageminus REAL,
    ratio DOUBLE PRECISION,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE SBTEMPLT (
    owner VARCHAR(20),
    templ_id INTEGER,
    name VARCHAR(255)
);

CREATE TABLE SBPANELS (
    panel_id INTEGER
);

CREATE TABLE SBLOGTPL (
    abr VARCHAR(20)
);

-- Projects and their wells
CREATE TABLE SBWLLST (
    id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE SBWLMB (
    id INTEGER NOT NULL,
    well_id INTEGER NOT NULL,
    PRIMARY KEY (id, well_id)
);

CREATE TABLE SMPDTL (
    well_id INTEGER NOT NULL,
    samp_id INTEGER NOT NULL,
    analy_id INTEGER NOT NULL,
    picker VARCHAR(20),
    source VARCHAR(20),
    barren VARCHAR(10),
    notes VARCHAR(4000),
    proximal INTEGER,
    distal INTEGER,
    fov INTEGER,
    weight REAL,
    coarse REAL,
    medium REAL,
    fine REAL,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    PRIMARY KEY (well_id, samp_id, analy_id)
);

CREATE TABLE SOURCE (
    source_id VARCHAR(20) NOT NULL PRIMARY KEY,
    txt VARCHAR(255)
);

CREATE TABLE SPECIES (
    spec_id INTEGER NOT NULL PRIMARY KEY,
    gen_id INTEGER,
    species VARCHAR(255),
    sub_spec VARCHAR(255),
    q1 VARCHAR(50),
    q2 VARCHAR(50),
    q3 VARCHAR(50),
    q4 VARCHAR(50),
    author VARCHAR(255),
    year VARCHAR(20),
    alphacode VARCHAR(50),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    image_set_id INTEGER
);

CREATE TABLE SIPMDICT (
    ccode INTEGER NOT NULL PRIMARY KEY,
    txt VARCHAR(255)
);

CREATE TABLE SIPMCODE (
    ccode INTEGER NOT NULL,
    spec_id INTEGER NOT NULL,
    sipm_code INTEGER
);

CREATE TABLE EVENTDIC (
    ev_id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    spec_id INTEGER,
    ev_type CHAR(1),
    generate CHAR(1),
    ev_extent CHAR(1),
    ev_desc VARCHAR(4000),
    abr VARCHAR(20),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE EVENTS (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    samp_id INTEGER NOT NULL,
    ev_id INTEGER NOT NULL,
    ev_type CHAR(1),
    disc_id CHAR(1),
    analyst INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE CMPSTDEV (
    std_id INTEGER NOT NULL,
    ev_id INTEGER NOT NULL,
    ev_type CHAR(1),
    csu DOUBLE PRECISION,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE OVERLAY (
    ovr_id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    descrip VARCHAR(4000),
    ovrows INTEGER,
    ovcolumns INTEGER,
    maxtext BOOLEAN,
    usecodes BOOLEAN,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE OVR_MAP (
    ovr_id INTEGER NOT NULL,
    ovrow INTEGER,
    ovcol INTEGER,
    spec_id INTEGER
);

CREATE TABLE SPECIESTYPE (
    spec_type_id INTEGER NOT NULL PRIMARY KEY,
    descr VARCHAR(255)
);

-- Taxon groups and sets
CREATE TABLE TXGROUP (
    grp_id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    abr VARCHAR(20),
    proj_id INTEGER,
    descr VARCHAR(4000),
    acm INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE GROUPMBR (
    grp_id INTEGER NOT NULL,
    spec_id INTEGER NOT NULL
);

CREATE TABLE GROUPMBR_GENUS (
    grp_id INTEGER NOT NULL,
    gen_id INTEGER NOT NULL
);

CREATE TABLE GROUPSET (
    grpset_id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    proj_id INTEGER,
    descr VARCHAR(4000),
    ordered BOOLEAN,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE SETMBR (
    grpset_id INTEGER NOT NULL,
    grp_id INTEGER NOT NULL,
    seq INTEGER
);

CREATE TABLE SURFACE (
    surface_id INTEGER NOT NULL PRIMARY KEY,
    sch_id INTEGER,
    name VARCHAR(255),
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    type VARCHAR(10),
    magnitude INTEGER,
    age DOUBLE PRECISION
);

CREATE TABLE SQPICK (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    samp_id INTEGER NOT NULL,
    surface_id INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE SYNSCH (
    sch_id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255)
);

CREATE TABLE SYNONYMY (
    sch_id INTEGER NOT NULL,
    spec_id INTEGER NOT NULL,
    pref INTEGER
);

CREATE TABLE TAXONOCC (
    well_id INTEGER NOT NULL,
    samp_id INTEGER NOT NULL,
    analy_id INTEGER NOT NULL,
    spec_id INTEGER NOT NULL,
    spec_type_id INTEGER,
    abund VARCHAR(20),
    image_set_id INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    coarse INTEGER,
    medium INTEGER,
    fine INTEGER,
    reworked CHAR(1),
    questionable CHAR(1),
    caved CHAR(1),
    marker CHAR(1),
    preservation VARCHAR(255),
    colour VARCHAR(255),
    comments VARCHAR(4000)
);

CREATE TABLE COREIMAGE (
    well_id INTEGER NOT NULL,
    image_id INTEGER,
    top_depth DOUBLE PRECISION,
    base_depth DOUBLE PRECISION
);

CREATE TABLE TVDHDR (
    well_id INTEGER NOT NULL
);

CREATE TABLE TXDEPTH (
    spec_id INTEGER NOT NULL
);

CREATE TABLE TXIMAGE (
    spec_id INTEGER NOT NULL,
    image_set_id INTEGER NOT NULL,
    type CHAR(1)
);

CREATE TABLE TXLOAD (
    source_id VARCHAR(20) NOT NULL,
    spec_id INTEGER,
    txt VARCHAR(255),
    occ_type VARCHAR(10)
);

CREATE TABLE EVLOAD (
    source_id VARCHAR(20) NOT NULL,
    ev_id INTEGER,
    txt VARCHAR(255)
);

CREATE TABLE TXNOTES (
    spec_id INTEGER NOT NULL,
    notes VARCHAR(4000)
);

CREATE TABLE TXREFS (
    spec_id INTEGER NOT NULL,
    source VARCHAR(255),
    reference VARCHAR(4000)
);

CREATE TABLE WELLSMARK (
    well_id INTEGER NOT NULL,
    depth DOUBLE PRECISION,
    name VARCHAR(255),
    red INTEGER,
    green INTEGER,
    blue INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE WELLTVD (
    well_id INTEGER NOT NULL,
    ddepth DOUBLE PRECISION,
    tvdepth DOUBLE PRECISION,
    incrvs DOUBLE PRECISION,
    isplan CHAR(1)
);

CREATE TABLE WELLTWT (
    well_id INTEGER NOT NULL,
    ddepth DOUBLE PRECISION,
    twt DOUBLE PRECISION
);

-- Chart templates
CREATE TABLE CHART (
    chart_id INTEGER NOT NULL PRIMARY KEY,
    descr VARCHAR(255),
    comments VARCHAR(4000),
    proj_id INTEGER,
    props VARCHAR(4000),
    sch_id INTEGER,
    header VARCHAR(4000),
    cht_key VARCHAR(4000),
    acm INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE CHARTCORR (
    corrsch_id INTEGER NOT NULL PRIMARY KEY,
    corr_type VARCHAR(20),
    descr VARCHAR(255),
    comments VARCHAR(4000),
    proj_id INTEGER,
    acm INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE CHTBLOCK (
    block_id INTEGER NOT NULL PRIMARY KEY,
    type VARCHAR(20),
    descr VARCHAR(255),
    comments VARCHAR(4000),
    proj_id INTEGER,
    acm INTEGER,
    parent_id INTEGER,
    well_id INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE CHTPANL (
    panel_id INTEGER NOT NULL PRIMARY KEY,
    type VARCHAR(20),
    isvisible CHAR(1),
    descr VARCHAR(255),
    comments VARCHAR(4000),
    isdefault CHAR(1),
    prop VARCHAR(4000),
    proj_id INTEGER,
    sch_id INTEGER,
    std_id INTEGER,
    envsch_id INTEGER,
    synsch_id INTEGER,
    grpset_id INTEGER,
    agecurve_id INTEGER,
    acm INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP
);

CREATE TABLE CHTBLOCKMBR (
    block_id INTEGER NOT NULL,
    panel_id INTEGER NOT NULL,
    panel_no INTEGER,
    interp_id INTEGER,
    caption VARCHAR(1000),
    subcaption VARCHAR(1000),
    sch_id INTEGER,
    overplot VARCHAR(10)
);

CREATE TABLE CHTCORROCC (
    chart_id INTEGER NOT NULL,
    corrsch_id INTEGER,
    interp_id INTEGER
);

CREATE TABLE CHTCORROCC_STD (
    chart_id INTEGER NOT NULL,
    interp_id INTEGER,
    corr_type VARCHAR(20),
    scope VARCHAR(10)
);

CREATE TABLE CHTCORROCC_STD_UNIT (
    chart_id INTEGER NOT NULL,
    sch_id INTEGER,
    interp_id INTEGER,
    corr_type VARCHAR(20),
    scope VARCHAR(10)
);

CREATE TABLE CHTLN_EV (
    corrsch_id INTEGER NOT NULL,
    ev_id INTEGER,
    ev_type VARCHAR(10),
    style VARCHAR(255)
);

CREATE TABLE CHTLN_SURFACE (
    corrsch_id INTEGER NOT NULL,
    surface_id INTEGER,
    style VARCHAR(255)
);

CREATE TABLE CHTLN_UNIT (
    corrsch_id INTEGER NOT NULL,
    igd_id INTEGER,
    style VARCHAR(255),
    bnd_type VARCHAR(20)
);

CREATE TABLE CHTLN_LOG (
    corrsch_id INTEGER NOT NULL
);

CREATE TABLE CHTMBR (
    chart_id INTEGER NOT NULL,
    block_id INTEGER,
    well_id INTEGER,
    proj_id INTEGER,
    interp_id INTEGER,
    block_no INTEGER,
    props VARCHAR(4000),
    caption VARCHAR(1000)
);

CREATE TABLE CHTPANL_BLKMBR (
    panel_id INTEGER NOT NULL,
    block_id INTEGER NOT NULL
);

CREATE TABLE CHTPANLMBR (
    panel_id INTEGER NOT NULL,
    panel_no INTEGER NOT NULL,
    type VARCHAR(30),
    caption VARCHAR(1000),
    prop VARCHAR(4000),
    spec_id INTEGER,
    grp_id INTEGER,
    grpset_id INTEGER,
    cat_mnem VARCHAR(20),
    isdefault BOOLEAN,
    foreach INTEGER,
    highlight_grp_id INTEGER,
    std_id INTEGER,
    sch_id INTEGER,
    exclude_grp_id INTEGER,
    overplot VARCHAR(10)
);

CREATE TABLE CHTLOG (
    panel_id INTEGER NOT NULL,
    abr VARCHAR(20),
    prop VARCHAR(4000)
);

CREATE TABLE CHTPREF_BLK (
    user_id INTEGER NOT NULL,
    block_id INTEGER NOT NULL,
    well_id INTEGER,
    sch_id INTEGER
);

CREATE TABLE CHTPREF_CHT (
    user_id INTEGER NOT NULL,
    chart_id INTEGER NOT NULL,
    well_id INTEGER
);

CREATE TABLE CHTPREF_SCH (
    user_id INTEGER NOT NULL,
    block_id INTEGER NOT NULL,
    location VARCHAR(10),
    well_id INTEGER,
    sch_id INTEGER
);

CREATE TABLE CHTPROJ (
    proj_id INTEGER
);

CREATE TABLE CHTANALYST (
    panel_id INTEGER NOT NULL,
    analyst_id INTEGER NOT NULL
);

CREATE TABLE CHTSPECTYPE (
    panel_id INTEGER NOT NULL,
    panel_no INTEGER,
    spec_type_id INTEGER
);

-- Access lists
CREATE TABLE IGD_SCH_ACL (
    sch_id INTEGER NOT NULL,
    user_id INTEGER,
    acm INTEGER
);

CREATE TABLE CMPSTD_ACL (
    std_id INTEGER NOT NULL,
    user_id INTEGER,
    acm INTEGER
);

CREATE TABLE WELL_IDENT_ACL (
    well_id INTEGER NOT NULL,
    user_id INTEGER,
    acm INTEGER
);

CREATE TABLE TXGROUP_ACL (
    grp_id INTEGER NOT NULL,
    user_id INTEGER,
    acm INTEGER
);

CREATE TABLE GROUPSET_ACL (
    grpset_id INTEGER NOT NULL,
    user_id INTEGER,
    acm INTEGER
);

CREATE TABLE CHART_ACL (
    chart_id INTEGER NOT NULL,
    user_id INTEGER,
    acm INTEGER
);

CREATE TABLE CHTBLOCK_ACL (
    block_id INTEGER NOT NULL,
    user_id INTEGER,
    acm INTEGER
);

CREATE TABLE CHTPANL_ACL (
    panel_id INTEGER NOT NULL,
    user_id INTEGER,
    acm INTEGER
);

CREATE TABLE CHARTCORR_ACL (
    corrsch_id INTEGER NOT NULL,
    user_id INTEGER,
    acm INTEGER
);

CREATE TABLE ENV_SCH_ACL (
    envsch_id INTEGER NOT NULL,
    user_id INTEGER,
    acm INTEGER
);

CREATE TABLE TXURL (
    spec_id INTEGER NOT NULL,
    url VARCHAR(1000)
);

CREATE TABLE CHRON (
    igd_id INTEGER NOT NULL,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    polarity CHAR(1)
);

-- Lithostratigraphy
CREATE TABLE IGD_DICT_LSTRAT (
    unit_id INTEGER NOT NULL PRIMARY KEY,
    sch_id INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    name VARCHAR(255),
    hier INTEGER,
    abr VARCHAR(20),
    red INTEGER,
    green INTEGER,
    blue INTEGER,
    lith_id INTEGER,
    u_bnd INTEGER,
    l_bnd INTEGER,
    ages VARCHAR(4000),
    xs VARCHAR(4000)
);

CREATE TABLE CHTLN_UNIT_LSTRAT (
    corrsch_id INTEGER NOT NULL,
    unit_id INTEGER,
    style VARCHAR(255),
    bnd_type VARCHAR(20)
);

CREATE TABLE IGD_LSTRAT (
    well_id INTEGER NOT NULL,
    interp_id INTEGER NOT NULL,
    sch_id INTEGER,
    top_id INTEGER,
    base_id INTEGER,
    upp_zone INTEGER,
    low_zone INTEGER,
    creator INTEGER,
    created TIMESTAMP,
    modifier INTEGER,
    modified TIMESTAMP,
    updater INTEGER,
    updated TIMESTAMP,
    hier INTEGER,
    upp_inf VARCHAR(255),
    low_inf VARCHAR(255),
    top_bnd INTEGER,
    base_bnd INTEGER
);

CREATE TABLE AUDITTRAIL (
    track_date TIMESTAMP,
    user_id VARCHAR(20),
    data_type VARCHAR(30),
    descrip VARCHAR(4000)
);

CREATE TABLE IGD_EV (
    igd_id INTEGER,
    ev_id INTEGER
);

CREATE TABLE INTERVAL_LOG_DEF (
    abr VARCHAR(20)
);

CREATE TABLE INTERVAL_LOG_TRACE (
    well_id INTEGER NOT NULL
);

CREATE TABLE IPS_BATHY (
    well_id INTEGER NOT NULL,
    depth DOUBLE PRECISION,
    divers DOUBLE PRECISION,
    bath DOUBLE PRECISION,
    bavg DOUBLE PRECISION,
    blw INTEGER,
    bno INTEGER,
    ots INTEGER,
    cos INTEGER,
    total INTEGER
);

-- Named by the code outside the copy list. CASING_MASTER is read only when it is a view of
-- a master casing source (SBdb.hasCasingMaster); as a table it is left unused.
-- IGD_SCH_BIOEVENTS is read by the maintenance script SBdb.DSCScript.
CREATE TABLE CASING_MASTER (
    well_code VARCHAR(50),
    depth DOUBLE PRECISION,
    diam VARCHAR(50)
);

CREATE TABLE IGD_SCH_BIOEVENTS (
    sch_id INTEGER
);

-- Start-up rows

INSERT INTO DBVERSION (version, descr, modified) VALUES ('2.1', 'Demo database', CURRENT_TIMESTAMP);

-- User DEMO, password "demo" stored as SB.crypt(true, "SBPW", "demo"); user_priv 64 is the
-- super user.
INSERT INTO USERDEF (user_id, abr, name, sys_name, disc, user_priv, red, green, blue, password)
    VALUES (1, 'DEMO', 'Demo user', '', 'M', 64, 0, 0, 0, '00370027003d0038');

-- Read by queryMetaData (IMAGEDB) and login (sampletops, EVENTPRSGL, multenvsch); the values
-- are the ones the code falls back on without them. The event prefixes EVENTPRXWT/WB/CT/CB
-- have no rows: an empty prefix is stored as no row.
INSERT INTO PREF_SYSTEM (pref_key, pref_value) VALUES ('IMAGEDB', 'true');
INSERT INTO PREF_SYSTEM (pref_key, pref_value) VALUES ('sampletops', 'false');
INSERT INTO PREF_SYSTEM (pref_key, pref_value) VALUES ('EVENTPRSGL', 'true');
INSERT INTO PREF_SYSTEM (pref_key, pref_value) VALUES ('multenvsch', 'false');

INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('ABNSCHME', 'SCHEME_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('AGE_CURVE', 'CURVE_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('CHART', 'CHART_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('CHARTCORR', 'CORRSCH_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('CHTBLOCK', 'BLOCK_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('CHTPANL', 'PANEL_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('CMPSTD', 'STD_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('ENV_SCH', 'ENVSCH_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('EVENTDIC', 'EV_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('GENUS', 'GEN_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('GROUPSET', 'GRPSET_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('INTERP', 'INTERP_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('LOG_CURVE', 'CURVE_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('OVERLAY', 'OVR_ID', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('SIPMDICT', 'CCODE', 1);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('SPECIESTYPE', 'SPEC_TYPE_ID', 1);
-- Synonym scheme 1 is the built-in default scheme (SynonymScheme.getSchemes); stored ones start at 2.
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('SYNSCH', 'SCH_ID', 2);
INSERT INTO CONTROL (table_name, column_name, next_id) VALUES ('TXGROUP', 'GRP_ID', 1);

COMMIT;
