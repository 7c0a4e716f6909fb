/* Login form: puts the cursor in the user name and submits only when both fields are filled in. */
document.addEventListener("DOMContentLoaded", function () {
    var form = document.querySelector("form.login-form");
    if (!form) {
        return;
    }
    form.elements.j_username.focus();
    form.addEventListener("submit", function (event) {
        if (!form.elements.j_username.value || !form.elements.j_password.value) {
            event.preventDefault();
            form.classList.add("login-form-incomplete");
        }
    });
});
