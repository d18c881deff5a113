// Test bank plugin: signs in to the bank of the replacement server (asking for a confirmation
// code when the bank wants one), then imports its accounts and the operations of the period.
var BANK = "{{BANK}}";

function call(path, data) {
    var body = data === undefined
        ? DalreTra.requestGet(BANK + path, {"X-Token": DalreTra.getData("token", "none")})
        : DalreTra.requestPost(BANK + path, JSON.stringify(data),
            {"Content-Type": "application/json", "X-Token": DalreTra.getData("token", "none")});
    var json = JSON.parse(body);
    DalreTra.trace(path + " " + DalreTra.getLastStatusCode());
    return DalreTra.getLastStatusCode() == 200 ? json : {error: json.error};
}

function login(prefs) {
    var answer = call("/bank/login", {login: prefs.login, password: prefs.password});
    if (answer.error)
        return answer.error;
    DalreTra.setData("token", answer.token);
    if (answer.needCode) {
        var code = DalreTra.retrieveCode("Code from the bank's SMS", null, {inputType: "number"});
        if (!code || call("/bank/confirm", {code: code}).error)
            throw new DalreTra.Error("Wrong confirmation code", true, false);
    }
    return null;
}

function main() {
    var prefs = DalreTra.getPreferences();
    var error = login(prefs);
    if (error) {
        DalreTra.setResult({success: false, message: error, allow_retry: false});
        return;
    }
    var accounts = call("/bank/accounts").accounts.filter(function (a) {
        return prefs.savings || !a.savings;
    });
    var ids = accounts.map(function (a) {
        delete a.savings;
        return a.id;
    });
    var transactions = call("/bank/operations?days=" + prefs.period).operations.filter(function (op) {
        return ids.indexOf(op.account) >= 0;
    }).map(function (op) {
        return {
            id: op.id, date: op.date, payee: op.payee, comment: op.comment,
            income: op.sum > 0 ? op.sum : 0, incomeAccount: op.account, incomeBankID: op.id,
            outcome: op.sum < 0 ? -op.sum : 0, outcomeAccount: op.account, outcomeBankID: op.id
        };
    });
    DalreTra.setResult({success: true, account: accounts, transaction: transactions});
}

function makeTransfer(fromAccount, toAccount, sum) {
    if (login(DalreTra.getPreferences()))
        throw new DalreTra.Error("Sign-in failed", true, false);
    var answer = call("/bank/transfer", {from: fromAccount, to: toAccount, sum: sum});
    if (answer.error)
        throw new DalreTra.Error(answer.error, true, false);
}
