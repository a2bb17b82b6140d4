INSERT INTO `service` (id, code, line, origin, destination, description) VALUES (1, 'TMTL12', '12', 'Paignton', 'Torbay Hospital', 'Paignton - Torquay - Torbay Hospital');
INSERT INTO `service` (id, code, line, origin, destination, description) VALUES (2, 'TMTL22', '22', 'Torquay', 'St Marychurch', 'Torquay - Babbacombe - St Marychurch');
INSERT INTO `service` (id, code, line, origin, destination, description) VALUES (3, 'TMTL32', '32', 'Torre', 'Hele', 'Torre - Shiphay - Barton - Hele');
