create table t_pm_quotapattern (
    fid bigint not null primary key,
    fquotapattern varchar(10),
    fcreatorid bigint,
    fcreatetime timestamp
);
