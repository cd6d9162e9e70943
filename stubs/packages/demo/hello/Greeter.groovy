greeting = 'Hello'
name = 'World'
Greeting the world

error: nobody answered
Done
