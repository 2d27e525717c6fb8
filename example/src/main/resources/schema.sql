create extension if not exists ltree;

create table if not exists catalog_tree (
    id         varchar(64) primary key,
    name       varchar(255),
    path       ltree   not null,
    sort       integer not null default 0,
    is_deleted boolean not null default false
);

insert into catalog_tree (id, name, path, sort) values ('root', '根节点', 'root', 0) on conflict (id) do nothing;
