-- The example's data, loaded by Hibernate when it creates the schema. One statement a line.
-- alice (password alice-secret) administers; bob (password bob-secret) runs on the default policy.
INSERT INTO CR_USER (userID, passwordDigest, disabled, lockedout, passwordExpired) VALUES ('alice', '0c848abb03307b06cf70cd4e29c157dc81af5e94ab3eb1d0c59a120269572376', FALSE, FALSE, FALSE);
INSERT INTO CR_USER (userID, passwordDigest, disabled, lockedout, passwordExpired) VALUES ('bob', '9f03ef1533a68d2f506f81ef463c1183a82a6bd40e45613f36e6fe1889cf1b99', FALSE, FALSE, FALSE);
INSERT INTO CR_POLICY (id, staticIP, remoteAccess, generateSuperCerts, administratePolicies, administrateQuestions, removeBans, userID, priority, expireCookie, maxTimeBetweenUsage, usageTimesBeforeReverify, certsMax, certsCurrent) VALUES ('alice-admin', FALSE, TRUE, TRUE, TRUE, TRUE, TRUE, 'alice', 10, 315360000, 2592000, 100000, 100000, 0);
INSERT INTO CR_SECURITY_QUESTION (id, userID, question, answer) VALUES ('alice-question', 'alice', 'What was the name of your first pet?', 'rex');
INSERT INTO CR_SECURITY_QUESTION (id, userID, question, answer) VALUES ('bob-question', 'bob', 'What is your favourite colour?', 'blue');
INSERT INTO CR_MATRIX (userid, data, saltBoxes) VALUES ('alice', '8,10,12,15,17,19,21,23,25,27,29,31,1', '2,7,13');
