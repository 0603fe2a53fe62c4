CREATE TABLE IF NOT EXISTS plan (
    id TEXT PRIMARY KEY,
    type TEXT,
    voice INTEGER,
    data INTEGER,
    sms INTEGER,
    validity INTEGER,
    price_with_sd_vat TEXT,
    discount TEXT
);

CREATE TABLE IF NOT EXISTS history (
    id TEXT,
    number TEXT,
    purchase_number TEXT,
    purchaseTime TEXT,
    price_with_sd_vat TEXT,
    discount TEXT
);
